// Stand-in for PacketEvents 2.13: a block type; properties mirror the Material stand-in.
package com.github.retrooper.packetevents.protocol.world.states.type;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

public class StateType {
    private final String name;
    private final boolean air;
    private final boolean solid;
    private final WrappedBlockState state;

    StateType(String name, boolean air, boolean solid, int globalId) {
        this.name = name;
        this.air = air;
        this.solid = solid;
        this.state = new WrappedBlockState(this, globalId);
    }

    public String getName() { return name; }

    public boolean isAir() { return air; }

    public boolean isSolid() { return solid; }

    public WrappedBlockState createBlockState() { return state; }
}
