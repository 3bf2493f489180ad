// Stand-in for PacketEvents 2.13: incoming packet event (the stand-in server sends none).
package com.github.retrooper.packetevents.event;

public class PacketReceiveEvent extends PacketEvent {
    private PacketReceiveEvent() {}

    @Override void call(PacketListenerCommon listener) { listener.onPacketReceive(this); }
}
