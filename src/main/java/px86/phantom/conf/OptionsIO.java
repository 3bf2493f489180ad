/*
 * Reads a Bukkit FileConfiguration into an Options record, one setting at a time, with no key
 * required. Most settings are looked up in a fixed order: the current key if the file sets it,
 * then each older-schema key that the file sets, in the order listed, then a built-in default. The
 * getBoolean, getInt, getDouble and getString helpers share that order, and all of them use
 * isExplicit. Many numbers are clamped with Math.max so that out-of-range input gets a floor value
 * instead of failing. usesLegacySchema reports separately whether any old-style section is
 * present.
 */
package px86.phantom.conf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

import px86.phantom.platform.RealmFilter;

public final class OptionsIO {

    private OptionsIO() {
    }

    /**
     * Only the ore block lists read whole string lists; every other value is a single lookup.
     */
    public static Options load(FileConfiguration c) {
        final boolean enabled = getBoolean(c, "enabled", true,
            "y-level-hiding.enabled", "raytrace-anti-xray.enabled");

        final int maskY = getInt(c, "mask-y", 16,
            "y-level-hiding.y-threshold");

        // The default is the resolved maskY, so a file with only mask-y: 10 gets a clearY of 10.
        final int clearY = getInt(c, "clear-y", maskY,
            "y-level-hiding.reveal-y");

        // In the older schema, worlds is a plain list; in the current schema it is a section with
        // enabled and disabled lists.
        final boolean legacyWorldsList = isExplicit(c, "worlds")
            && c.isList("worlds");

        // An explicit worlds.enabled wins; otherwise a legacy list supplies the protected worlds;
        // otherwise the worlds.enabled lookup runs again, so any configuration default it yields
        // is still used.
        final List<String> rawProtected = isExplicit(c, "worlds.enabled")
            ? c.getStringList("worlds.enabled")
            : (legacyWorldsList ? c.getStringList("worlds") : c.getStringList("worlds.enabled"));

        final List<String> rawExcluded = isExplicit(c, "worlds.disabled")
            ? c.getStringList("worlds.disabled")
            : (legacyWorldsList ? List.of() : c.getStringList("worlds.disabled"));

        final Set<String> protectedWorlds = normalizeWorlds(rawProtected);
        final Set<String> excludedWorlds = normalizeWorlds(rawExcluded);

        final boolean bypassAllowed = c.getBoolean("access.allow-bypass", true);
        final boolean skipBedrock = c.getBoolean("access.skip-bedrock-players", false);

        // The legacy y-level-hiding.enabled flag also stands in for the top-level enabled switch
        // and for reveal.continuous.enabled, so that one old key drives three settings.
        final boolean fillEnabled = getBoolean(c, "fill.enabled", true,
            "y-level-hiding.enabled");

        String fillBlock = getString(c, "fill.block", "DEEPSLATE",
            "y-level-hiding.mask-block", "raytrace-anti-xray.mask-block");

        // An explicit but blank fill.block, such as "", falls back to DEEPSLATE instead of an
        // empty block name.
        if (fillBlock == null || fillBlock.isBlank()) {
            fillBlock = "DEEPSLATE";
        }

        final boolean dungeonMasking = getBoolean(c, "structures.dungeons.enabled", true,
            "raytrace-anti-xray.enabled");

        final int dungeonRevealDistance = Math.max(0, c.getInt(
            "structures.dungeons.reveal-distance", 6));

        // Negative distances and counts become 0, and this minimum becomes at least 1, so
        // min-cobblestone: 0 is read as 1.
        final int dungeonMinCobble = Math.max(1, c.getInt(
            "structures.dungeons.min-cobblestone", 5));

        final int dungeonMinMossy = Math.max(0, c.getInt(
            "structures.dungeons.min-mossy-cobblestone", 2));

        // Geode masking is off by default, unlike dungeons and mineshafts, and the older
        // structures.geodes keys stand in for the amethyst-geodes keys.
        final boolean amethystGeodeMasking = getBoolean(c, "structures.amethyst-geodes.enabled",
            false, "structures.geodes.enabled");

        final int amethystGeodeRevealDistance = Math.max(0, getInt(c,
            "structures.amethyst-geodes.reveal-distance", 6, "structures.geodes.reveal-distance"));

        final int amethystGeodeMinBlocks = Math.max(1, getInt(c,
            "structures.amethyst-geodes.min-signature-blocks", 4,
            "structures.geodes.min-signature-blocks"));

        final boolean mineshaftMasking = getBoolean(c, "structures.mineshafts.enabled", true,
            "raytrace-anti-xray.enabled");

        final int mineshaftRevealDistance = Math.max(0, c.getInt(
            "structures.mineshafts.reveal-distance", 6));

        final int mineshaftMinCobwebs = Math.max(0, c.getInt(
            "structures.mineshafts.min-cobwebs", 6));

        final boolean rehideChunks = c.getBoolean("reveal.rehide-when-leaving", false);

        final boolean rememberVisited = c.getBoolean("reveal.remember-visited", false);

        // The floor of 1 keeps the check interval from being zero or negative ticks.
        final int visibilityIntervalTicks = Math.max(1, getInt(c,
            "reveal.check-every-ticks", 2,
            "raytrace-anti-xray.update-interval-ticks"));

        final int extraChunkRadius = Math.max(0,
            c.getInt("reveal.extra-chunk-radius", 3));

        final int maxChunkRadius = Math.max(1, getInt(c,
            "reveal.max-chunk-radius", 4,
            "y-level-hiding.refresh-chunk-radius"));

        final int rayCount = Math.max(1, c.getInt("reveal.ray-count", 64));

        final boolean movementOptimized = c.getBoolean("reveal.optimized-movement", true);

        final boolean continuousResync = getBoolean(c, "reveal.continuous.enabled", true,
            "y-level-hiding.enabled");

        final int continuousResyncRadius = Math.max(1, getInt(c,
            "reveal.continuous.radius", 4,
            "y-level-hiding.refresh-chunk-radius"));

        final int continuousResyncPerTick = Math.max(1, c.getInt(
            "reveal.continuous.max-chunks-per-tick", 192));

        // Unlike the other reveal.continuous counts, a total limit of 0 is allowed; the result is
        // only floored at 0.
        final int continuousResyncCap = Math.max(0, c.getInt(
            "reveal.continuous.total-limit", 0));

        final boolean asyncPackets = c.getBoolean("performance.async-packets", true);

        // When the key is absent, the default is half the processor count: 8 processors give 4
        // threads, and 1 processor gives 1 / 2 = 0, which Math.max raises to 1.
        final int workerThreads = Math.max(1, c.getInt("performance.worker-threads",
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2)));

        final boolean oreEnabled = getBoolean(c, "ore-trace.enabled", true,
            "raytrace-anti-xray.enabled");

        final boolean oreThirdPerson = c.getBoolean("ore-trace.third-person", false);

        // Both trace distances are floored at 1.0, so 0 or a negative number becomes 1.0.
        final double oreDistance = Math.max(1.0, getDouble(c,
            "ore-trace.distance", 64.0, "raytrace-anti-xray.ray-trace-distance"));

        final boolean oreRehide = getBoolean(c, "ore-trace.rehide", true,
            "raytrace-anti-xray.rehide-blocks");

        final double oreRehideDistance = Math.max(1.0, getDouble(c,
            "ore-trace.rehide-distance", 60.0, "raytrace-anti-xray.rehide-distance"));

        final int oreMaxBlocks = Math.max(1, getInt(c,
            "ore-trace.max-blocks-per-chunk", 100,
            "raytrace-anti-xray.max-ray-trace-block-count-per-chunk"));

        final int oreUpdateTicks = Math.max(1, getInt(c,
            "ore-trace.update-ticks", 2,
            "raytrace-anti-xray.update-interval-ticks"));

        Set<String> oreBlocks = normalizeNames(c.getStringList("ore-trace.blocks"));

        // The legacy list is used whenever the current list is empty after normalizing, so an
        // explicit empty list or one with only blank entries still falls back.
        if (oreBlocks.isEmpty()) {
            oreBlocks = normalizeNames(c.getStringList("raytrace-anti-xray.ray-trace-blocks"));
        }

        Set<String> oreBypassRehide = normalizeNames(c.getStringList("ore-trace.never-rehide"));

        if (oreBypassRehide.isEmpty()) {
            oreBypassRehide = normalizeNames(c.getStringList("raytrace-anti-xray.bypass-rehide-blocks"));
        }

        // The values are passed by position, so their order must match the OreTrace record
        // components.
        final Options.OreTrace oreTrace = new Options.OreTrace(oreEnabled, oreThirdPerson, oreDistance,
            oreRehide, oreRehideDistance, oreMaxBlocks, oreUpdateTicks,
            oreBlocks, oreBypassRehide);

        final boolean entityEnabled = getBoolean(c, "entity-trace.enabled", true,
            "raytrace-entity-hiding.enabled");

        final double entityDistance = Math.max(1.0, getDouble(c,
            "entity-trace.distance", 64.0, "raytrace-entity-hiding.distance"));

        final boolean entityRehide = c.getBoolean("entity-trace.rehide", true);

        final int entityMaxPerTick = Math.max(1, c.getInt("entity-trace.max-per-tick", 48));

        final boolean entityHidePlayers = getBoolean(c, "entity-trace.hide-players", false,
            "raytrace-entity-hiding.hide-players");

        final boolean entityHideItems = c.getBoolean("entity-trace.hide-items", false);

        final boolean entityHideProjectiles = c.getBoolean("entity-trace.hide-projectiles", false);

        final Options.EntityTrace entityTrace = new Options.EntityTrace(entityEnabled, entityDistance,
            entityRehide, entityMaxPerTick, entityHidePlayers, entityHideItems, entityHideProjectiles);

        // The arguments are positional and must keep the order of the Options record components,
        // including rayCount coming after workerThreads.
        return new Options(enabled, maskY, clearY, protectedWorlds, excludedWorlds,
            bypassAllowed, skipBedrock, fillEnabled, fillBlock,
            dungeonMasking, dungeonRevealDistance, dungeonMinCobble, dungeonMinMossy,
            amethystGeodeMasking, amethystGeodeRevealDistance, amethystGeodeMinBlocks,
            mineshaftMasking, mineshaftRevealDistance, mineshaftMinCobwebs,
            rehideChunks, rememberVisited, visibilityIntervalTicks, extraChunkRadius,
            maxChunkRadius, continuousResync, continuousResyncRadius,
            continuousResyncPerTick, continuousResyncCap,
            movementOptimized, asyncPackets, workerThreads, rayCount,
            oreTrace, entityTrace);
    }

    /**
     * Returns true if any of the older keys is set in the file itself: a list-valued worlds, any
     * of the three old sections, or debug.
     */
    public static boolean usesLegacySchema(FileConfiguration c) {
        return (isExplicit(c, "worlds") && c.isList("worlds"))
            || isExplicit(c, "raytrace-anti-xray")
            || isExplicit(c, "y-level-hiding")
            || isExplicit(c, "raytrace-entity-hiding")
            || isExplicit(c, "debug");
    }

    /**
     * The first key the file itself sets, checked as path and then each fallback in order, decides
     * the value; the default applies only when none of them is set.
     */
    private static boolean getBoolean(FileConfiguration c, String path,
                                      boolean def, String... fallbacks) {

        if (isExplicit(c, path)) {
            return c.getBoolean(path);
        }

        for (final String fallback : fallbacks) {
            if (isExplicit(c, fallback)) {
                return c.getBoolean(fallback);
            }
        }

        return c.getBoolean(path, def);
    }

    private static int getInt(FileConfiguration c, String path,
                              int def, String... fallbacks) {

        if (isExplicit(c, path)) {
            return c.getInt(path);
        }

        for (final String fallback : fallbacks) {
            if (isExplicit(c, fallback)) {
                return c.getInt(fallback);
            }
        }

        return c.getInt(path, def);
    }

    private static double getDouble(FileConfiguration c, String path,
                                    double def, String... fallbacks) {

        if (isExplicit(c, path)) {
            return c.getDouble(path);
        }

        for (final String fallback : fallbacks) {
            if (isExplicit(c, fallback)) {
                return c.getDouble(fallback);
            }
        }

        return c.getDouble(path, def);
    }

    /**
     * Drops null and blank entries, trims the rest and removes duplicates, leaving case as
     * written. The result is an immutable set, and it is empty for a null or empty list.
     */
    private static Set<String> normalizeNames(List<String> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }

        final Set<String> normalized = new HashSet<>();
        for (final String value : values) {
            if (value != null && !value.isBlank()) {
                normalized.add(value.trim());
            }
        }

        return Set.copyOf(normalized);
    }

    private static String getString(FileConfiguration c, String path,
                                    String def, String... fallbacks) {

        // Unlike the other helpers, an explicit key still passes def, so a set key with a null
        // value also yields def.
        if (isExplicit(c, path)) {
            return c.getString(path, def);
        }

        for (final String fallback : fallbacks) {
            if (isExplicit(c, fallback)) {
                return c.getString(fallback, def);
            }
        }

        return c.getString(path, def);
    }

    /**
     * Passing true to contains means that defaults attached to the configuration are ignored, so
     * only keys written in the file count as explicit.
     */
    private static boolean isExplicit(FileConfiguration c, String path) {
        return c.contains(path, true);
    }

    private static Set<String> normalizeWorlds(List<String> worlds) {
        return RealmFilter.index(worlds);
    }

}
