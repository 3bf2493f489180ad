// Stand-in for PacketEvents 2.13: NBT compound (no content needed).
package com.github.retrooper.packetevents.protocol.nbt;

public class NBTCompound {
}
