// Stand-in for PacketEvents 2.13: block entity entry of a chunk packet.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

public class TileEntity {
    private final byte packedByte;
    private final short y;

    /** packedByte = (x & 15) << 4 | (z & 15), x and z chunk-local; y absolute. */
    public TileEntity(byte packedByte, short y, int type, NBTCompound data) {
        this.packedByte = packedByte;
        this.y = y;
    }

    public int getX() { return (packedByte & 0xF0) >> 4; }

    public int getY() { return y; }

    public int getZ() { return packedByte & 0x0F; }
}
