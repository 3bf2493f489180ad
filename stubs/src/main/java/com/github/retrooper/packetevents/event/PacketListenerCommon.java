// Stand-in for PacketEvents 2.13: a registered listener.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    abstract void onPacketSend(PacketSendEvent event);
}
