// Stand-in for PacketEvents 2.13: block types, one per block of the Material stand-in, numbered in its order (AIR = 0).
package com.github.retrooper.packetevents.protocol.world.states.type;

import org.bukkit.Material;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StateTypes {
    private static final Map<String, StateType> BY_NAME = new HashMap<>();

    static {
        int next = 0;
        for (Material m : Material.values()) {
            if (!m.isBlock()) continue;
            String name = m.name().toLowerCase(Locale.ROOT);
            BY_NAME.put(name, new StateType(name, m.isAir(), m.isSolid(), next++));
        }
    }

    public static final StateType AMETHYST_BLOCK = getByName("amethyst_block");
    public static final StateType AMETHYST_CLUSTER = getByName("amethyst_cluster");
    public static final StateType BUBBLE_COLUMN = getByName("bubble_column");
    public static final StateType BUDDING_AMETHYST = getByName("budding_amethyst");
    public static final StateType CALCITE = getByName("calcite");
    public static final StateType CHEST = getByName("chest");
    public static final StateType COBBLESTONE = getByName("cobblestone");
    public static final StateType COBWEB = getByName("cobweb");
    public static final StateType DEEPSLATE = getByName("deepslate");
    public static final StateType LARGE_AMETHYST_BUD = getByName("large_amethyst_bud");
    public static final StateType LAVA = getByName("lava");
    public static final StateType MEDIUM_AMETHYST_BUD = getByName("medium_amethyst_bud");
    public static final StateType MOSSY_COBBLESTONE = getByName("mossy_cobblestone");
    public static final StateType SMALL_AMETHYST_BUD = getByName("small_amethyst_bud");
    public static final StateType SMOOTH_BASALT = getByName("smooth_basalt");
    public static final StateType SPAWNER = getByName("spawner");
    public static final StateType STONE = getByName("stone");
    public static final StateType TRAPPED_CHEST = getByName("trapped_chest");
    public static final StateType WATER = getByName("water");

    private StateTypes() {}

    /** Lower-case name without namespace, e.g. "stone"; null when unknown. */
    public static StateType getByName(String blockString) { return BY_NAME.get(blockString); }
}
