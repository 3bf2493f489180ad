/*
 * Keeps, per viewer UUID, which entity ids are hidden, their last known heights, and the structure
 * regions still concealed from that viewer. Entity ids arrive through the hidden and losHidden
 * sets and through rememberEntityY, and leave through forgetEntities and the clear methods.
 * Regions arrive per chunk through the add and replace methods and are read by chunk or by block
 * position. pullNearbyAndDrop takes them out once the viewer comes near, recording their seeds so
 * withoutRevealedSeeds can filter lists built later. Chunk keys pack chunk x into the high 32 bits
 * and chunk z into the low 32 bits.
 */
package px86.phantom.wire;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Per-viewer state: hidden and losHidden entity ids, last known entity heights, hidden structure
 * regions keyed by chunk, and seeds already revealed. All maps are concurrent, and per-viewer
 * entries are created with computeIfAbsent or compute so concurrent callers share one instance.
 */
public final class HiddenBook {

    /**
     * rememberEntityY passes this viewer's set to the height store, so ids in it are requeued
     * instead of evicted when that store trims its oldest entries.
     */
    private final ConcurrentHashMap<UUID, HiddenEntitySet> hiddenEntities = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, HiddenEntitySet> losHidden = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, EntityYStore> entityY = new ConcurrentHashMap<>();

    /**
     * Outer key is the viewer and inner key is chunkKey. Each list this class stores is built with
     * List.of or List.copyOf, so a change always swaps in a new list instead of editing one in
     * place.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> dungeons = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> mineshafts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> amethystGeodes = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<UUID, Set<Integer>> revealedStructureSeeds = new ConcurrentHashMap<>();

    /**
     * A null viewer returns at once, because ConcurrentHashMap.remove throws on a null key.
     */
    void clearPlayer(UUID viewer) {
        if (viewer == null) return;
        hiddenEntities.remove(viewer);
        losHidden.remove(viewer);
        entityY.remove(viewer);
        dungeons.remove(viewer);
        mineshafts.remove(viewer);
        amethystGeodes.remove(viewer);
        revealedStructureSeeds.remove(viewer);
    }

    void clearAll() {
        hiddenEntities.clear();
        losHidden.clear();
        entityY.clear();
        dungeons.clear();
        mineshafts.clear();
        amethystGeodes.clear();
        revealedStructureSeeds.clear();
    }

    /**
     * Looks up the three stores once and creates none of them. It returns early when the viewer
     * has none, and otherwise removes each id from every store that exists.
     */
    void forgetEntities(UUID viewer, int[] entityIds) {
        if (viewer == null || entityIds == null || entityIds.length == 0) {
            return;
        }
        HiddenEntitySet hidden = hiddenEntities.get(viewer);
        HiddenEntitySet losHiddenSet = losHidden.get(viewer);
        EntityYStore heights = entityY.get(viewer);
        if (hidden == null && heights == null && losHiddenSet == null) {
            return;
        }
        for (int id : entityIds) {
            if (hidden != null) hidden.remove(id);
            if (losHiddenSet != null) losHiddenSet.remove(id);
            if (heights != null) heights.remove(id);
        }
    }

    /**
     * Drops the same per-viewer entries as clearPlayer but returns the removed hidden set, or null
     * if there was none. There is no null check, so a null viewer throws from ConcurrentHashMap.
     */
    HiddenEntitySet removeHiddenEntities(UUID viewer) {
        entityY.remove(viewer);
        losHidden.remove(viewer);
        dungeons.remove(viewer);
        mineshafts.remove(viewer);
        amethystGeodes.remove(viewer);
        revealedStructureSeeds.remove(viewer);
        return hiddenEntities.remove(viewer);
    }

    /**
     * Returns null when the viewer has no set; hiddenEntitiesMutable creates one instead.
     */
    HiddenEntitySet hiddenEntities(UUID viewer) {
        return hiddenEntities.get(viewer);
    }

    HiddenEntitySet hiddenEntitiesMutable(UUID viewer) {
        return hiddenEntities.computeIfAbsent(viewer, ignored -> new HiddenEntitySet());
    }

    public boolean isLosHidden(UUID viewer, int entityId) {
        HiddenEntitySet set = losHidden.get(viewer);
        return set != null && set.contains(entityId);
    }

    HiddenEntitySet losHidden(UUID viewer) {
        return losHidden.get(viewer);
    }

    HiddenEntitySet losHiddenMutable(UUID viewer) {
        return losHidden.computeIfAbsent(viewer, ignored -> new HiddenEntitySet());
    }

    /**
     * Creates the viewer's set on first use, while removeLosHidden never creates one.
     */
    public void addLosHidden(UUID viewer, int entityId) {
        if (viewer != null) losHiddenMutable(viewer).add(entityId);
    }

    public void removeLosHidden(UUID viewer, int entityId) {
        HiddenEntitySet set = losHidden.get(viewer);
        if (set != null) {
            set.remove(entityId);
        }
    }

    /**
     * The hidden set is read at call time and may be null, in which case the store evicts its
     * oldest ids once it holds more than 2048, without exceptions.
     */
    void rememberEntityY(UUID viewer, int entityId, double y) {
        entityY.computeIfAbsent(viewer, ignored -> new EntityYStore())
            .put(entityId, y, hiddenEntities.get(viewer));
    }

    /**
     * NaN means no height is known, either because the viewer has no store or because the id is
     * absent.
     */
    double entityY(UUID viewer, int entityId) {
        EntityYStore store = entityY.get(viewer);
        return store != null ? store.get(entityId) : Double.NaN;
    }

    /**
     * minY is widened to double and compared strictly, so an entity at exactly minY is left out.
     */
    int[] entityIdsAbove(UUID viewer, int minY) {
        EntityYStore store = entityY.get(viewer);
        return store != null ? store.keysAbove(minY) : new int[0];
    }

    /**
     * Returns the live map, not a copy, so callers that change it change this book.
     */
    ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> dungeonMap() {
        return dungeons;
    }

    ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> mineshaftMap() {
        return mineshafts;
    }

    /**
     * Yields null, not an empty list, when the viewer or the chunk has no entry.
     */
    List<StructureHider.Region> dungeonRegions(UUID viewer, int chunkX, int chunkZ) {
        return regionsAt(dungeons, viewer, chunkX, chunkZ);
    }

    List<StructureHider.Region> mineshaftRegions(UUID viewer, int chunkX, int chunkZ) {
        return regionsAt(mineshafts, viewer, chunkX, chunkZ);
    }

    private static List<StructureHider.Region> regionsAt(
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        UUID viewer, int chunkX, int chunkZ
    ) {
        ConcurrentHashMap<Long, List<StructureHider.Region>> byChunk = outer.get(viewer);
        return byChunk != null ? byChunk.get(chunkKey(chunkX, chunkZ)) : null;
    }

    /**
     * Each region may extend past its chunk; mergeInto clips it into per-chunk pieces and appends
     * them. replaceDungeonRegions instead stores the list as given under one chunk.
     */
    void addDungeonRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        mergeInto(dungeons, viewer, chunkX, chunkZ, regions);
    }

    void replaceDungeonRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        replaceAt(dungeons, viewer, chunkX, chunkZ, regions);
    }

    void clearDungeonRegions(UUID viewer, int chunkX, int chunkZ) {
        clearAt(dungeons, viewer, chunkX, chunkZ);
    }

    void addMineshaftRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        mergeInto(mineshafts, viewer, chunkX, chunkZ, regions);
    }

    void replaceMineshaftRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        replaceAt(mineshafts, viewer, chunkX, chunkZ, regions);
    }

    void clearMineshaftRegions(UUID viewer, int chunkX, int chunkZ) {
        clearAt(mineshafts, viewer, chunkX, chunkZ);
    }

    ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> amethystGeodeMap() {
        return amethystGeodes;
    }

    List<StructureHider.Region> amethystGeodeRegions(UUID viewer, int chunkX, int chunkZ) {
        return regionsAt(amethystGeodes, viewer, chunkX, chunkZ);
    }

    void addAmethystGeodeRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        mergeInto(amethystGeodes, viewer, chunkX, chunkZ, regions);
    }

    void replaceAmethystGeodeRegions(UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions) {
        replaceAt(amethystGeodes, viewer, chunkX, chunkZ, regions);
    }

    void clearAmethystGeodeRegions(UUID viewer, int chunkX, int chunkZ) {
        clearAt(amethystGeodes, viewer, chunkX, chunkZ);
    }

    /**
     * The set is created lazily on the first non-null seed, so an iterable of only nulls creates
     * no entry for the viewer.
     */
    void markRevealedSeeds(UUID viewer, Iterable<Integer> seeds) {
        if (viewer == null || seeds == null) {
            return;
        }
        Set<Integer> target = null;
        for (Integer seed : seeds) {
            if (seed == null) {
                continue;
            }
            if (target == null) {
                target = revealedStructureSeeds.computeIfAbsent(
                    viewer,
                    ignored -> ConcurrentHashMap.newKeySet()
                );
            }
            target.add(seed);
        }
    }

    /**
     * Unlike markRevealedSeeds, the set is created as soon as the list is non-empty, even if every
     * element is null.
     */
    void markRevealedRegions(UUID viewer, List<StructureHider.Region> regions) {
        if (viewer == null || regions == null || regions.isEmpty()) {
            return;
        }
        Set<Integer> seeds = revealedStructureSeeds.computeIfAbsent(
            viewer,
            ignored -> ConcurrentHashMap.newKeySet()
        );
        for (StructureHider.Region region : regions) {
            if (region != null) {
                seeds.add(region.seed());
            }
        }
    }

    boolean isRevealedSeed(UUID viewer, int seed) {
        Set<Integer> seeds = revealedStructureSeeds.get(viewer);
        return seeds != null && seeds.contains(seed);
    }

    /**
     * Returns the same list instance when there is nothing to filter, and an empty list for null
     * input. Otherwise it returns an immutable copy without revealed seeds and without null
     * elements. Example: regions with seeds 7 and 9 and revealed {7} give a list holding only the
     * seed-9 region.
     */
    List<StructureHider.Region> withoutRevealedSeeds(
        UUID viewer,
        List<StructureHider.Region> regions
    ) {
        if (regions == null || regions.isEmpty()) {
            return regions == null ? List.of() : regions;
        }
        Set<Integer> seeds = revealedStructureSeeds.get(viewer);
        if (seeds == null || seeds.isEmpty()) {
            return regions;
        }
        ArrayList<StructureHider.Region> filtered = new ArrayList<>(regions.size());
        for (StructureHider.Region region : regions) {
            if (region != null && !seeds.contains(region.seed())) {
                filtered.add(region);
            }
        }
        return filtered.isEmpty() ? List.of() : List.copyOf(filtered);
    }

    private static void mergeInto(
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions
    ) {
        if (viewer == null || regions == null || regions.isEmpty()) return;
        // The pieces are added while the viewer's entry is locked, so clearAt cannot drop the map
        // in between.
        outer.compute(viewer, (ignored, current) -> {
            ConcurrentHashMap<Long, List<StructureHider.Region>> byChunk =
                current != null ? current : new ConcurrentHashMap<>();
            for (StructureHider.Region region : regions) {
                for (Split split : splitAcrossChunks(chunkX, chunkZ, region)) {
                    // mergeLists appends only regions not already equal to a stored one, so adding
                    // the same region twice stores it once.
                    byChunk.merge(split.key(), List.of(split.region()), HiddenBook::mergeLists);
                }
            }
            return byChunk;
        });
    }

    /**
     * An empty or null list clears the chunk instead of storing an empty list.
     */
    private static void replaceAt(
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        UUID viewer, int chunkX, int chunkZ, List<StructureHider.Region> regions
    ) {
        if (viewer == null) return;
        if (regions == null || regions.isEmpty()) {
            clearAt(outer, viewer, chunkX, chunkZ);
            return;
        }
        // Unlike mergeInto, the list is stored as given under this one chunk, without splitting.
        // List.copyOf rejects null elements. The put runs while the viewer's entry is locked, so
        // clearAt cannot drop the map in between.
        outer.compute(viewer, (ignored, byChunk) -> {
            ConcurrentHashMap<Long, List<StructureHider.Region>> target = byChunk != null ? byChunk : new ConcurrentHashMap<>();
            target.put(chunkKey(chunkX, chunkZ), List.copyOf(regions));
            return target;
        });
    }

    private static void clearAt(
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        UUID viewer, int chunkX, int chunkZ
    ) {
        if (viewer == null) return;
        ConcurrentHashMap<Long, List<StructureHider.Region>> byChunk = outer.get(viewer);
        if (byChunk == null) return;
        byChunk.remove(chunkKey(chunkX, chunkZ));
        // The first isEmpty check is made without a lock; computeIfPresent repeats it while the
        // entry is locked.
        if (byChunk.isEmpty()) {
            // The viewer's map is dropped only if it is still empty while the entry is locked.
            outer.computeIfPresent(viewer, (ignored, current) -> current.isEmpty() ? null : current);
        }
    }

    /**
     * Returns the chunk keys whose lists changed, or an empty set.
     */
    Set<Long> pullNearbyAndDrop(
        UUID viewer,
        Location location,
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        int distance
    ) {
        Set<Long> touched = new HashSet<>();
        pullNearbyAndDrop(viewer, location, outer, distance, touched);
        return touched;
    }

    /**
     * The first pass collects the seeds of every region within distance in any chunk. The second
     * pass removes all regions carrying those seeds from all chunks, so a structure split across
     * chunks is revealed whole once any piece is near. The result is whether touched is non-empty
     * afterwards, which also counts keys the caller put in before.
     */
    boolean pullNearbyAndDrop(
        UUID viewer,
        Location location,
        ConcurrentHashMap<UUID, ConcurrentHashMap<Long, List<StructureHider.Region>>> outer,
        int distance,
        Set<Long> touched
    ) {
        ConcurrentHashMap<Long, List<StructureHider.Region>> byChunk = outer.get(viewer);
        if (byChunk == null || byChunk.isEmpty() || touched == null) return false;
        Set<Integer> seeds = null;
        for (Map.Entry<Long, List<StructureHider.Region>> entry : byChunk.entrySet()) {
            int chunkX = chunkX(entry.getKey());
            int chunkZ = chunkZ(entry.getKey());
            for (StructureHider.Region region : entry.getValue()) {
                if (withinDistance(location, chunkX, chunkZ, region, distance)) {
                    if (seeds == null) seeds = new HashSet<>(2);
                    seeds.add(region.seed());
                }
            }
        }
        if (seeds == null || seeds.isEmpty()) {
            return false;
        }
        markRevealedSeeds(viewer, seeds);
        // Seeds are marked revealed before the lists are trimmed, so lists built later are
        // filtered too.
        for (Map.Entry<Long, List<StructureHider.Region>> entry : byChunk.entrySet()) {
            List<StructureHider.Region> filtered = withoutSeeds(entry.getValue(), seeds);
            if (filtered.size() == entry.getValue().size()) {
                continue;
            }
            if (filtered.isEmpty()) {
                // The two-argument remove and three-argument replace act only if the chunk still
                // maps to the list read in this loop, so a newer list written meanwhile is left as
                // it is.
                byChunk.remove(entry.getKey(), entry.getValue());
            } else {
                byChunk.replace(entry.getKey(), entry.getValue(), List.copyOf(filtered));
            }
            touched.add(entry.getKey());
        }
        if (byChunk.isEmpty()) {
            outer.computeIfPresent(viewer, (ignored, current) -> current.isEmpty() ? null : current);
        }
        return !touched.isEmpty();
    }

    /**
     * Returns a new mutable list. A null location yields an empty list, which drops every region
     * instead of keeping them.
     */
    static List<StructureHider.Region> outsideDistance(
        Location location,
        int chunkX,
        int chunkZ,
        List<StructureHider.Region> regions,
        int distance
    ) {
        if (regions == null || regions.isEmpty() || location == null) {
            return List.of();
        }
        ArrayList<StructureHider.Region> outside = new ArrayList<>(regions.size());
        for (StructureHider.Region region : regions) {
            if (!withinDistance(location, chunkX, chunkZ, region, distance)) {
                outside.add(region);
            }
        }
        return outside;
    }

    /**
     * Shift and mask work for negative coordinates: x = -1 gives chunk -1 and local x 15. y is
     * passed through unchanged.
     */
    static boolean containsPosition(Map<Long, List<StructureHider.Region>> byChunk, int x, int y, int z) {
        if (byChunk == null || byChunk.isEmpty()) return false;
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        List<StructureHider.Region> regions = byChunk.get(chunkKey(chunkX, chunkZ));
        if (regions == null || regions.isEmpty()) return false;
        int localX = x & 15;
        int localZ = z & 15;
        for (StructureHider.Region region : regions) {
            if (region.contains(localX, y, localZ)) return true;
        }
        return false;
    }

    /**
     * Builds the region's world-space box from the chunk origin plus its local bounds, with each
     * max raised by one so the box covers the whole last block. It then compares the squared
     * distance from the location to the box with distance squared. Example: chunk 2 with minX 3
     * and maxX 5 spans x 35 to 38, so a location at x 40 gives dx 2. A negative distance is always
     * false.
     */
    static boolean withinDistance(Location location, int chunkX, int chunkZ, StructureHider.Region region, int distance) {
        if (location == null || region == null || distance < 0) {
            return false;
        }

        double minWorldX = (chunkX << 4) + region.minX();
        double maxWorldX = (chunkX << 4) + region.maxX() + 1.0D;
        double minWorldY = region.minY();
        double maxWorldY = region.maxY() + 1.0D;
        double minWorldZ = (chunkZ << 4) + region.minZ();
        double maxWorldZ = (chunkZ << 4) + region.maxZ() + 1.0D;

        double dx = distanceToRange(location.getX(), minWorldX, maxWorldX);
        double dy = distanceToRange(location.getY(), minWorldY, maxWorldY);
        double dz = distanceToRange(location.getZ(), minWorldZ, maxWorldZ);
        double radius = distance;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Zero anywhere inside the range, so a point within the box has distance zero.
     */
    private static double distanceToRange(double value, double min, double maxExclusive) {
        if (value < min) {
            return min - value;
        }
        if (value > maxExclusive) {
            return value - maxExclusive;
        }
        return 0.0D;
    }

    /**
     * Builds a new list even when no region matches; the caller compares sizes to see whether
     * anything was removed.
     */
    private static List<StructureHider.Region> withoutSeeds(
        List<StructureHider.Region> regions,
        Set<Integer> seeds
    ) {
        if (regions == null || regions.isEmpty() || seeds == null || seeds.isEmpty()) {
            return regions == null ? List.of() : regions;
        }
        ArrayList<StructureHider.Region> filtered = new ArrayList<>(regions.size());
        for (StructureHider.Region region : regions) {
            if (!seeds.contains(region.seed())) {
                filtered.add(region);
            }
        }
        return filtered;
    }

    private static List<StructureHider.Region> mergeLists(
        List<StructureHider.Region> left,
        List<StructureHider.Region> right
    ) {
        ArrayList<StructureHider.Region> merged = new ArrayList<>(left.size() + right.size());
        merged.addAll(left);
        for (StructureHider.Region region : right) {
            if (!merged.contains(region)) {
                merged.add(region);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Region bounds are relative to the centre chunk's origin and may run outside 0..15, and
     * floorDiv turns them into chunk offsets. Example: minX -4 and maxX 20 give offsets -1, 0 and
     * 1 with local x 12..15, 0..15 and 0..4. The centre coordinates shift by the same 16 per
     * offset.
     */
    private static List<Split> splitAcrossChunks(int centerX, int centerZ, StructureHider.Region region) {
        ArrayList<Split> out = new ArrayList<>(4);
        int minChunkX = Math.floorDiv(region.minX(), 16);
        int maxChunkX = Math.floorDiv(region.maxX(), 16);
        int minChunkZ = Math.floorDiv(region.minZ(), 16);
        int maxChunkZ = Math.floorDiv(region.maxZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                int localMinX = Math.max(0, region.minX() - (chunkX << 4));
                int localMaxX = Math.min(15, region.maxX() - (chunkX << 4));
                int localMinZ = Math.max(0, region.minZ() - (chunkZ << 4));
                int localMaxZ = Math.min(15, region.maxZ() - (chunkZ << 4));
                if (localMinX > localMaxX || localMinZ > localMaxZ) continue;
                StructureHider.Region clipped = new StructureHider.Region(
                    localMinX,
                    localMaxX,
                    region.minY(),
                    region.maxY(),
                    localMinZ,
                    localMaxZ,
                    region.centerX() - (chunkX << 4),
                    region.centerY(),
                    region.centerZ() - (chunkZ << 4),
                    region.seed(),
                    region.cuboid(),
                    region.geode()
                );
                // Offsets are added to the centre chunk coordinates, so each piece is keyed by its
                // own chunk.
                out.add(new Split(chunkKey(centerX + chunkX, centerZ + chunkZ), clipped));
            }
        }
        return out;
    }

    /**
     * Masking z keeps a negative z from filling the high bits. Example: (-1, -2) gives high word
     * 0xFFFFFFFF and low word 0xFFFFFFFE, and chunkX and chunkZ read back -1 and -2.
     */
    static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFF_FFFFL);
    }

    static int chunkX(long key) {
        return (int) (key >> 32);
    }

    static int chunkZ(long key) {
        return (int) key;
    }

    private record Split(long key, StructureHider.Region region) {}
}
