// Stand-in for PacketEvents 2.13: a chunk column as carried by the chunk data packet.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.util.Map;

public class Column {
    private final int x;
    private final int z;
    private final boolean fullChunk;
    private final BaseChunk[] chunks;
    private final TileEntity[] tileEntities;
    private NBTCompound heightMaps;
    private Map<HeightmapType, long[]> heightmaps;
    private int[] biomeDataInts;
    private byte[] biomeDataBytes;

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities) {
        this.x = x;
        this.z = z;
        this.fullChunk = fullChunk;
        this.chunks = chunks;
        this.tileEntities = tileEntities;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  NBTCompound heightMaps) {
        this(x, z, fullChunk, chunks, tileEntities);
        this.heightMaps = heightMaps;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  NBTCompound heightMaps, int[] biomeDataInts) {
        this(x, z, fullChunk, chunks, tileEntities, heightMaps);
        this.biomeDataInts = biomeDataInts;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  NBTCompound heightMaps, byte[] biomeDataBytes) {
        this(x, z, fullChunk, chunks, tileEntities, heightMaps);
        this.biomeDataBytes = biomeDataBytes;
    }

    public Column(int x, int z, boolean fullChunk, BaseChunk[] chunks, TileEntity[] tileEntities,
                  Map<HeightmapType, long[]> heightmaps) {
        this(x, z, fullChunk, chunks, tileEntities);
        this.heightmaps = heightmaps;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isFullChunk() { return fullChunk; }

    public BaseChunk[] getChunks() { return chunks; }

    public TileEntity[] getTileEntities() { return tileEntities; }

    public boolean hasHeightMaps() { return heightMaps != null || heightmaps != null; }

    public NBTCompound getHeightMaps() { return heightMaps; }

    public Map<HeightmapType, long[]> getHeightmaps() { return heightmaps; }

    public boolean hasBiomeData() { return biomeDataInts != null || biomeDataBytes != null; }

    public int[] getBiomeDataInts() { return biomeDataInts; }

    public byte[] getBiomeDataBytes() { return biomeDataBytes; }
}
