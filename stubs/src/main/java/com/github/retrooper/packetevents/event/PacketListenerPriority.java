// Stand-in for PacketEvents 2.13: listener priorities, called in declaration order.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
