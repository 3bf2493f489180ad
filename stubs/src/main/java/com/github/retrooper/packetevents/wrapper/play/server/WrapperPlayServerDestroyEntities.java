// Stand-in for PacketEvents 2.13: destroy entities packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private int[] entityIds;

    /**
     * Unlike PacketEvents, the ids are not read from the packet here, so getEntityIds gives null.
     */
    public WrapperPlayServerDestroyEntities(PacketSendEvent event) { super(event); }

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    public int[] getEntityIds() { return entityIds; }

    @Override
    public void copy(WrapperPlayServerDestroyEntities wrapper) { this.entityIds = wrapper.entityIds; }
}
