/*
 * Holds every anti-xray setting as one immutable record, with the ore and entity trace settings
 * grouped in the nested OreTrace and EntityTrace records. Each nested record has a defaults
 * factory, and oreCatalog turns the ore settings into an OreCatalog built from the traced block
 * names and the never-rehide names.
 */
package px86.phantom.conf;

import java.util.Set;

import px86.phantom.trace.OreCatalog;

public record Options(boolean enabled, int maskY, int clearY, Set<String> protectedWorlds,
    Set<String> excludedWorlds, boolean bypassAllowed, boolean skipBedrock,
    boolean fillEnabled, String fillBlock,
    boolean dungeonMasking, int dungeonRevealDistance, int dungeonMinCobble,
    int dungeonMinMossy, boolean amethystGeodeMasking, int amethystGeodeRevealDistance,
    int amethystGeodeMinBlocks, boolean mineshaftMasking, int mineshaftRevealDistance,
    int mineshaftMinCobwebs, boolean rehideChunks, boolean rememberVisited,
    int visibilityIntervalTicks, int extraChunkRadius, int maxChunkRadius,
    boolean continuousResync, int continuousResyncRadius, int continuousResyncPerTick,
    int continuousResyncCap, boolean movementOptimized, boolean asyncPackets,
    int workerThreads, int rayCount, Options.OreTrace oreTrace, Options.EntityTrace entityTrace) {

    /** Catalog of the traced ore blocks, using the defaults when no ore trace is set. */
    public OreCatalog oreCatalog() {
        // A null oreTrace falls back to OreTrace.defaults(), whose two name sets are empty, so the
        // catalog then starts with no blocks.
        OreTrace effective = oreTrace == null ? OreTrace.defaults() : oreTrace;
        return new OreCatalog(effective.blocks(), effective.bypassRehide());
    }

    public record OreTrace(boolean enabled, boolean thirdPerson, double distance,
        boolean rehide, double rehideDistance, int maxBlocksPerChunk,
        int updateTicks, Set<String> blocks, Set<String> bypassRehide) {
        public static OreTrace defaults() {
            // Matches the fallbacks in OptionsIO.load: 64.0 distance, 60.0 rehide distance, 100
            // blocks per chunk and 2 update ticks.
            return new OreTrace(true, false, 64.0, true, 60.0, 100, 2, Set.of(), Set.of());
        }
    }

    public record EntityTrace(boolean enabled, double distance, boolean rehide, int maxPerTick,
        boolean hidePlayers, boolean hideItems, boolean hideProjectiles) {
        public static EntityTrace defaults() {
            // Matches the OptionsIO.load fallbacks: 64.0 distance, rehide on, 48 per tick, and
            // players, items and projectiles all left visible.
            return new EntityTrace(true, 64.0, true, 48, false, false, false);
        }
    }

}
