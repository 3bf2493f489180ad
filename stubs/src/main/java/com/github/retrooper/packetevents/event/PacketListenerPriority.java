// Stand-in for PacketEvents 2.13: listener priorities (the one Phantom registers with).
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { HIGH }
