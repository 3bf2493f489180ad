// Stand-in for PacketEvents 2.13: heightmap kinds (none is used here).
package com.github.retrooper.packetevents.protocol.world.chunk;

public enum HeightmapType {}
