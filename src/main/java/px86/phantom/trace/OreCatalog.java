/*
 * Decides by normalized block name whether a block is traced, whether it is exempt from re-hiding
 * and whether it stops line of sight, and picks the fill material that replaces a traced block.
 * Every name passes through normalizeOne first, so "minecraft:diamond-ore" and "DIAMOND_ORE" match
 * the same entry. The two instance sets are fixed at construction, and the remaining methods are
 * static and keep no state. Occlusion asks the Bukkit material first and falls back to name rules
 * when that call throws.
 */
package px86.phantom.trace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Which blocks are traced, which are never re-hidden, which blocks stop line
 * of sight, and which fill block replaces a traced block in each realm.
 */
public final class OreCatalog {

    public enum Realm { OVERWORLD, NETHER, END }

    /**
     * Used when no block list is given, that is, when it is null or empty.
     */
    private static final Set<String> DEFAULT_BLOCKS = Set.of(
            "DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE",
            "EMERALD_ORE", "DEEPSLATE_EMERALD_ORE",
            "ANCIENT_DEBRIS",
            "GOLD_ORE", "DEEPSLATE_GOLD_ORE", "NETHER_GOLD_ORE",
            "IRON_ORE", "DEEPSLATE_IRON_ORE",
            "COPPER_ORE", "DEEPSLATE_COPPER_ORE",
            "LAPIS_ORE", "DEEPSLATE_LAPIS_ORE",
            "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE",
            "COAL_ORE", "DEEPSLATE_COAL_ORE",
            "NETHER_QUARTZ_ORE",
            "CHEST", "TRAPPED_CHEST",
            "BARREL",
            "ENDER_CHEST",
            "SPAWNER",
            "TRIAL_SPAWNER",
            "VAULT",
            "RAW_IRON_BLOCK", "RAW_GOLD_BLOCK", "RAW_COPPER_BLOCK",
            "DECORATED_POT",
            "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL"
    );

    /** Materials that never stop line of sight when judged by name. */
    private static final Set<String> NON_OCCLUDING = Set.of(
            "AIR", "CAVE_AIR", "VOID_AIR", "WATER", "BUBBLE_COLUMN", "LAVA",
            "LIGHT", "COBWEB", "TORCH", "WALL_TORCH", "SOUL_TORCH", "SOUL_WALL_TORCH",
            "REDSTONE_TORCH", "REDSTONE_WALL_TORCH", "LANTERN", "SOUL_LANTERN",
            "RAIL", "POWERED_RAIL", "DETECTOR_RAIL", "ACTIVATOR_RAIL",
            "GLASS", "GLASS_PANE", "IRON_BARS", "BARRIER", "STRUCTURE_VOID",
            "LIGHTNING_ROD", "GLOW_LICHEN", "SCULK_VEIN", "POINTED_DRIPSTONE",
            "AMETHYST_CLUSTER", "SMALL_AMETHYST_BUD", "MEDIUM_AMETHYST_BUD",
            "LARGE_AMETHYST_BUD", "HANGING_ROOTS", "SPORE_BLOSSOM", "GLOW_BERRIES",
            "SMALL_DRIPLEAF", "BIG_DRIPLEAF", "BIG_DRIPLEAF_STEM", "CAVE_VINES",
            "CAVE_VINES_PLANT", "WEEPING_VINES", "WEEPING_VINES_PLANT",
            "TWISTING_VINES", "TWISTING_VINES_PLANT"
    );

    private final Set<String> blocks;
    private final Set<String> bypassRehide;

    /**
     * A null or empty block list falls back to DEFAULT_BLOCKS, while a null or empty bypass list
     * exempts nothing. Given names are normalized and blank ones dropped, so a list holding only
     * blank names leaves blocks empty rather than defaulted, and only the shulker-box suffix rule
     * then matches.
     */
    public OreCatalog(Collection<String> blocks, Collection<String> bypassRehide) {
        this.blocks = blocks == null || blocks.isEmpty() ? DEFAULT_BLOCKS : normalize(blocks);
        this.bypassRehide = bypassRehide == null || bypassRehide.isEmpty()
                ? Set.of() : normalize(bypassRehide);
    }

    public static OreCatalog defaults() {
        return new OreCatalog(Set.of(), Set.of());
    }

    public boolean isTraceBlock(String name) {
        String key = normalizeOne(name);
        // normalizeOne returns "" for null or blank input, and that is rejected before the set
        // lookup.
        if (key.isEmpty()) return false;
        if (blocks.contains(key)) return true;
        // Any coloured shulker box.
        return key.endsWith("_SHULKER_BOX");
    }

    public boolean isTraceBlock(Material material) {
        return material != null && isTraceBlock(material.name());
    }

    /**
     * Exact match on the normalized name only; no suffix rules apply to the bypass list.
     */
    public boolean neverRehide(String name) { return bypassRehide.contains(normalizeOne(name)); }
    public boolean neverRehide(Material material) { return material != null && neverRehide(material.name()); }
    public Set<String> blocks() { return blocks; }
    public Set<String> bypassRehide() { return bypassRehide; }

    /**
     * Anything that is neither listed as see-through nor in one of the suffix or prefix families
     * counts as solid, so unknown names occlude. For example, "OAK_LEAVES" ends with "_LEAVES" and
     * returns false, while "STONE" returns true.
     */
    public static boolean occludes(String rawName) {
        String key = normalizeOne(rawName);
        if (key.isEmpty() || NON_OCCLUDING.contains(key)) return false;
        if (key.endsWith("_GLASS")
                || key.endsWith("_GLASS_PANE")
                || key.endsWith("_LEAVES")
                || key.endsWith("_SAPLING")
                || key.endsWith("_SIGN")
                || key.endsWith("_BANNER")
                || key.endsWith("_BUTTON")
                || key.endsWith("_PRESSURE_PLATE")
                || key.endsWith("_CARPET")
                || key.endsWith("_CANDLE")
                || key.endsWith("_RAIL")
                || key.endsWith("_TORCH")
                || key.endsWith("_FAN")
                || key.endsWith("_BUD")
                || key.endsWith("_PLANT")
                || key.endsWith("VINE")
                || key.startsWith("POTTED_")) {
            return false;
        }
        return true;
    }

    public static boolean occludes(Material material) {
        if (material == null) return false;
        // Any Throwable from isAir or isOccluding, errors included, hands the decision to the name
        // rules above.
        try {
            return !material.isAir() && material.isOccluding();
        } catch (Throwable ignored) {
            return occludes(material.name());
        }
    }

    /** True when the material does not stop line of sight. */
    public static boolean isSeeThrough(Material material) {
        return !occludes(material);
    }

    /**
     * Nether and End use one fill at every height. The overworld switches at y = 0, so y = -1
     * gives DEEPSLATE and y = 0 gives STONE.
     */
    public static Material fillBlock(int y, Realm realm) {
        if (realm == Realm.NETHER) return Material.NETHERRACK;
        if (realm == Realm.END) return Material.END_STONE;
        return y < 0 ? Material.DEEPSLATE : Material.STONE;
    }

    /** Name of the fill block. */
    public static String fillName(int y, Realm realm) {
        return fillBlock(y, realm).name();
    }

    public static Realm realmOf(World world) {
        // A null world and any environment other than NETHER or THE_END map to OVERWORLD.
        if (world == null) return Realm.OVERWORLD;
        return switch (world.getEnvironment()) {
            case NETHER -> Realm.NETHER;
            case THE_END -> Realm.END;
            default -> Realm.OVERWORLD;
        };
    }

    public static Set<String> defaultBlocks() { return DEFAULT_BLOCKS; }

    /**
     * Trims, keeps only what follows the first colon, uppercases with the root locale so the
     * default locale cannot change the result, and turns hyphens into underscores. For example, "
     * minecraft:gold-ore " becomes "GOLD_ORE".
     */
    public static String normalizeOne(String raw) {
        if (raw == null) return "";
        String key = raw.trim();
        if (key.isEmpty()) return "";
        int namespace = key.indexOf(':');
        if (namespace >= 0) key = key.substring(namespace + 1);
        return key.toUpperCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Entries that normalize to the same key collapse into one, and the returned set is
     * unmodifiable.
     */
    private static Set<String> normalize(Collection<String> raw) {
        Set<String> out = new HashSet<>(raw.size() * 2);
        for (String value : raw) {
            String key = normalizeOne(value);
            if (!key.isEmpty()) out.add(key);
        }
        return Set.copyOf(out);
    }
}
