// Stand-in for PacketEvents 2.13: a block state; one state per block type here.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import org.bukkit.Material;

import java.util.Locale;

public class WrappedBlockState {
    private final StateType type;
    private final int globalId;

    public WrappedBlockState(StateType type, int globalId) {
        this.type = type;
        this.globalId = globalId;
    }

    public static WrappedBlockState getByGlobalId(int globalId) { return ById.STATES[globalId]; }

    public int getGlobalId() { return globalId; }

    public StateType getType() { return type; }

    private static final class ById {
        static final WrappedBlockState[] STATES = build();

        private static WrappedBlockState[] build() {
            WrappedBlockState[] out = new WrappedBlockState[Material.values().length];
            for (Material m : Material.values()) {
                if (!m.isBlock()) continue;
                WrappedBlockState state = StateTypes.getByName(m.name().toLowerCase(Locale.ROOT)).createBlockState();
                out[state.getGlobalId()] = state;
            }
            return out;
        }
    }
}
