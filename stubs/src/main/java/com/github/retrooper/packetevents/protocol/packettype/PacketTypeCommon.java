// Stand-in for PacketEvents 2.13: common interface of packet types.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
