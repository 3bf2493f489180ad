// Stand-in for PacketEvents 2.13: entity type (getName gives a plain String here).
package com.github.retrooper.packetevents.protocol.entity.type;

public interface EntityType {
    String getName();
}
