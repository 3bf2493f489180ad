// Stand-in for PacketEvents 2.13: chunk section as a plain array (no palettes).
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18;

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

public class Chunk_v1_18 implements BaseChunk {
    private final int[] ids = new int[4096];

    @Override
    public int getBlockId(int x, int y, int z) { return ids[(y << 8) | (z << 4) | x]; }

    @Override
    public void set(int x, int y, int z, int combinedId) { ids[(y << 8) | (z << 4) | x] = combinedId; }

    @Override
    public boolean isEmpty() {
        for (int id : ids) {
            if (id != 0 && !WrappedBlockState.getByGlobalId(id).getType().isAir()) return false;
        }
        return true;
    }
}
