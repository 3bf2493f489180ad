// Stand-in for PacketEvents 2.13: spawn entity packet; it keeps the id and position that are read.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private int entityId;
    private Vector3d position;

    /**
     * Reads nothing from the packet, unlike PacketEvents: the id stays 0 and the position null.
     */
    public WrapperPlayServerSpawnEntity(PacketSendEvent event) { super(event); }

    /**
     * The other arguments are ignored, unlike PacketEvents.
     */
    public WrapperPlayServerSpawnEntity(int entityID, Optional<UUID> uuid, EntityType entityType, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityID;
        this.position = position;
    }

    public int getEntityId() { return entityId; }

    public Vector3d getPosition() { return position; }

    @Override
    public void copy(WrapperPlayServerSpawnEntity w) {
        this.entityId = w.entityId;
        this.position = w.position;
    }
}
