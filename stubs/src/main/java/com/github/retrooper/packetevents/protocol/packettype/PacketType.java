// Stand-in for PacketEvents 2.13: packet types the stand-in server sends.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {}

    public static class Play {
        public enum Server implements PacketTypeCommon {
            CHUNK_DATA, UNLOAD_CHUNK, SPAWN_ENTITY, DESTROY_ENTITIES, BLOCK_CHANGE
        }
    }
}
