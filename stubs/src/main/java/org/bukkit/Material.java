// Stand-in for Paper API: the materials the project and the stand-in server use (also the block list of StateTypes).
package org.bukkit;

import org.bukkit.block.data.BlockData;

import java.util.Locale;

import static org.bukkit.Material.Kind.*;

public enum Material {
    AIR(GAS), CAVE_AIR(GAS), VOID_AIR(GAS),
    // terrain
    STONE(FULL), DEEPSLATE(FULL), BEDROCK(FULL), DIRT(FULL), GRASS_BLOCK(FULL), NETHERRACK(FULL), END_STONE(FULL),
    OBSIDIAN(FULL), COBBLESTONE(FULL), MOSSY_COBBLESTONE(FULL), GLASS(CLEAR), GLASS_PANE(CLEAR), IRON_BARS(CLEAR),
    COBWEB(OPEN), WATER(OPEN), LAVA(OPEN), BUBBLE_COLUMN(OPEN),
    // ores
    COAL_ORE(FULL), DEEPSLATE_COAL_ORE(FULL), IRON_ORE(FULL), DEEPSLATE_IRON_ORE(FULL),
    COPPER_ORE(FULL), DEEPSLATE_COPPER_ORE(FULL), GOLD_ORE(FULL), DEEPSLATE_GOLD_ORE(FULL),
    REDSTONE_ORE(FULL), DEEPSLATE_REDSTONE_ORE(FULL), EMERALD_ORE(FULL), DEEPSLATE_EMERALD_ORE(FULL),
    LAPIS_ORE(FULL), DEEPSLATE_LAPIS_ORE(FULL), DIAMOND_ORE(FULL), DEEPSLATE_DIAMOND_ORE(FULL),
    NETHER_GOLD_ORE(FULL), NETHER_QUARTZ_ORE(FULL), ANCIENT_DEBRIS(FULL),
    RAW_IRON_BLOCK(FULL), RAW_GOLD_BLOCK(FULL), RAW_COPPER_BLOCK(FULL),
    // containers and structure blocks
    CHEST(CLEAR), TRAPPED_CHEST(CLEAR), BARREL(FULL), ENDER_CHEST(CLEAR),
    SHULKER_BOX(CLEAR), WHITE_SHULKER_BOX(CLEAR), RED_SHULKER_BOX(CLEAR),
    SPAWNER(CLEAR), TRIAL_SPAWNER(CLEAR), VAULT(CLEAR), DECORATED_POT(CLEAR),
    SUSPICIOUS_SAND(FULL), SUSPICIOUS_GRAVEL(FULL),
    // geodes
    AMETHYST_BLOCK(FULL), BUDDING_AMETHYST(FULL), CALCITE(FULL), SMOOTH_BASALT(FULL),
    SMALL_AMETHYST_BUD(OPEN), MEDIUM_AMETHYST_BUD(OPEN), LARGE_AMETHYST_BUD(OPEN), AMETHYST_CLUSTER(OPEN),
    // fixtures and plants
    LIGHT(OPEN), BARRIER(CLEAR), STRUCTURE_VOID(OPEN),
    TORCH(OPEN), WALL_TORCH(OPEN), SOUL_TORCH(OPEN), SOUL_WALL_TORCH(OPEN), REDSTONE_TORCH(OPEN),
    REDSTONE_WALL_TORCH(OPEN), LANTERN(OPEN), SOUL_LANTERN(OPEN),
    RAIL(OPEN), POWERED_RAIL(OPEN), DETECTOR_RAIL(OPEN), ACTIVATOR_RAIL(OPEN), LIGHTNING_ROD(CLEAR),
    GLOW_LICHEN(OPEN), SCULK_VEIN(OPEN), POINTED_DRIPSTONE(OPEN), HANGING_ROOTS(OPEN), SPORE_BLOSSOM(OPEN),
    SMALL_DRIPLEAF(OPEN), BIG_DRIPLEAF(CLEAR), BIG_DRIPLEAF_STEM(OPEN), VINE(OPEN),
    CAVE_VINES(OPEN), CAVE_VINES_PLANT(OPEN), WEEPING_VINES(OPEN), WEEPING_VINES_PLANT(OPEN),
    TWISTING_VINES(OPEN), TWISTING_VINES_PLANT(OPEN),
    // items
    GLOW_BERRIES(ITEM);

    /** Stand-in only: GAS air, ITEM not a block, OPEN no collision, CLEAR solid see-through, FULL solid and occluding. */
    enum Kind { GAS, ITEM, OPEN, CLEAR, FULL }

    private final Kind kind;

    Material(Kind kind) { this.kind = kind; }

    public boolean isBlock() { return kind != ITEM; }

    public boolean isAir() { return kind == GAS; }

    public boolean isSolid() { return kind == CLEAR || kind == FULL; }

    public boolean isOccluding() { return kind == FULL; }

    /**
     * Also gives data for GLOW_BERRIES, which is not a block; Bukkit rejects a non-block material
     * with an IllegalArgumentException.
     */
    public BlockData createBlockData() { return new Data(this); }

    /** Accepts "stone", " STONE "; null when unknown. */
    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, no "minecraft:" prefix is stripped and inner spaces are not turned
            // into underscores, so "minecraft:stone" and "cave air" give null here; a null name
            // throws NullPointerException rather than Bukkit's IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private record Data(Material material) implements BlockData {
        @Override
        public Material getMaterial() { return material; }
    }
}
