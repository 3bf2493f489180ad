// Stand-in for PacketEvents 2.13: a registered listener with its priority.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    public PacketListenerCommon(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }

    void onPacketSend(PacketSendEvent event) {}
}
