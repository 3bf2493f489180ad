// Stand-in for PacketEvents 2.13: spawn entity packet.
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
    private Optional<UUID> uuid;
    private EntityType entityType;
    private Vector3d position;
    private float pitch;
    private float yaw;
    private float headYaw;
    private int data;
    private Optional<Vector3d> velocity;

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) { super(event); }

    public WrapperPlayServerSpawnEntity(int entityID, Optional<UUID> uuid, EntityType entityType, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityID;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    public int getEntityId() { return entityId; }

    public Optional<UUID> getUUID() { return uuid; }

    public EntityType getEntityType() { return entityType; }

    public Vector3d getPosition() { return position; }

    @Override
    public void copy(WrapperPlayServerSpawnEntity w) {
        this.entityId = w.entityId;
        this.uuid = w.uuid;
        this.entityType = w.entityType;
        this.position = w.position;
        this.pitch = w.pitch;
        this.yaw = w.yaw;
        this.headYaw = w.headYaw;
        this.data = w.data;
        this.velocity = w.velocity;
    }
}
