// Stand-in for PacketEvents 2.13: heightmap kinds.
package com.github.retrooper.packetevents.protocol.world.chunk;

public enum HeightmapType {
    WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
}
