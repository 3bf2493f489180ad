// Stand-in for PacketEvents 2.13: packet listener interface.
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketSend(PacketSendEvent event) {}
}
