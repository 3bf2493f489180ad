// Stand-in for PacketEvents 2.13: base of packet events.
package com.github.retrooper.packetevents.event;

public abstract class PacketEvent {
    abstract void call(PacketListenerCommon listener);
}
