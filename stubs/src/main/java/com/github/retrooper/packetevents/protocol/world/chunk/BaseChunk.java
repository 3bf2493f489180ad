// Stand-in for PacketEvents 2.13: one 16x16x16 chunk section of global block state ids.
package com.github.retrooper.packetevents.protocol.world.chunk;

public interface BaseChunk {
    int getBlockId(int x, int y, int z);

    void set(int x, int y, int z, int combinedId);

    boolean isEmpty();
}
