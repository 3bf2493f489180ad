// Stand-in for PacketEvents 2.13: base of packet wrappers; packets are held as objects, not bytes.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) { this.packetType = packetType; }

    /**
     * Reads the event's packet (through copy, in place of decoding its bytes), then becomes the
     * event's last used wrapper. Subclass fields must have no initializers, since they are filled from here.
     */
    @SuppressWarnings({"unchecked", "this-escape"})
    public PacketWrapper(PacketSendEvent event) {
        this.packetType = event.getPacketType();
        copy((T) event.getPacket());
        event.setLastUsedWrapper(this);
    }

    /** Stand-in only: the packet type this wrapper was built for. */
    public PacketTypeCommon getPacketType() { return packetType; }

    public void copy(T wrapper) {}
}
