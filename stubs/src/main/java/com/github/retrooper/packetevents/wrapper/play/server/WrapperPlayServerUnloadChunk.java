// Stand-in for PacketEvents 2.13: unload chunk packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerUnloadChunk extends PacketWrapper<WrapperPlayServerUnloadChunk> {
    private int chunkX;
    private int chunkZ;

    /**
     * Reads nothing from the packet, unlike PacketEvents: both chunk coordinates stay 0.
     */
    public WrapperPlayServerUnloadChunk(PacketSendEvent event) { super(event); }

    public WrapperPlayServerUnloadChunk(int chunkX, int chunkZ) {
        super(PacketType.Play.Server.UNLOAD_CHUNK);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }

    @Override
    public void copy(WrapperPlayServerUnloadChunk wrapper) {
        this.chunkX = wrapper.chunkX;
        this.chunkZ = wrapper.chunkZ;
    }
}
