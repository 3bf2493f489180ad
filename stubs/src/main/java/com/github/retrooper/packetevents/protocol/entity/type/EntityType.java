// Stand-in for PacketEvents 2.13: entity type (no member is called).
package com.github.retrooper.packetevents.protocol.entity.type;

public interface EntityType {
}
