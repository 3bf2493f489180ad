/*
 * Finds hidden structures in a chunk column and paints over them with nearby terrain. It looks for
 * a spawner ringed by cobblestone, mossy cobblestone or chests, a spawner among cobwebs, or
 * budding amethyst with amethyst and calcite or smooth basalt around it, and turns each match into
 * a Region (column-local x/z, world y). applyRegions then writes palette blocks straight into the
 * column's own section objects. It also drops tile entities whose coordinates pass
 * Region.contains, and builds a new Column only when some were dropped. Finding and painting can
 * run as two steps; maskColumn chains dungeon finding and painting. Shapes and palette noise come
 * from a deterministic positional hash, so repeated calls on the same data give the same result.
 */
package px86.phantom.wire;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StructureHider {

    /**
     * Half-sizes of the box counted around a candidate spawner: 11 by 11 horizontally and six
     * layers tall (two below, three above), so 726 positions per spawner.
     */
    private static final int SCAN_RADIUS_XZ = 5;
    private static final int SCAN_Y_BELOW = 2;
    private static final int SCAN_Y_ABOVE = 3;

    /**
     * Bounding box for spawner regions. It equals the scan box, but Region.contains cuts a smaller
     * noisy diamond out of it.
     */
    private static final int MASK_RADIUS_XZ = 5;
    private static final int MASK_Y_BELOW = 2;
    private static final int MASK_Y_ABOVE = 3;
    /**
     * The geode check scans a 13-block cube (2197 positions). The centre estimate scans the whole
     * 16x16 column over 49 layers. Geode regions span 25 blocks on every axis around that centre.
     */
    private static final int GEODE_SCAN_RADIUS = 6;
    private static final int GEODE_CENTER_SCAN_RADIUS = 24;
    private static final int GEODE_MASK_RADIUS_XZ = 12;
    private static final int GEODE_MASK_Y = 12;

    private StructureHider() {
    }

    /**
     * Runs only dungeon detection; mineshaft and geode regions must be found separately and passed
     * to applyRegions. A null column, or one with no sections, comes back unchanged in an empty
     * Result.
     */
    static Result maskColumn(Column column, int minY, int fallbackStateId,
                             int minCobblestone, int minMossyCobblestone) {
        if (column == null) {
            return Result.empty(column);
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return Result.empty(column);
        }

        List<Region> regions = findDungeonRegions(
                column.getX(),
                column.getZ(),
                chunks,
                minY,
                minCobblestone,
                minMossyCobblestone
        );
        if (regions.isEmpty()) {
            return Result.empty(column);
        }

        return applyRegions(column, minY, fallbackStateId, regions);
    }

    /**
     * Detection only; nothing is painted. The list may be immutable when empty, so callers must
     * not add to it.
     */
    static List<Region> findDungeonRegions(Column column, int minY,
                                           int minCobblestone, int minMossyCobblestone) {
        if (column == null) {
            return List.of();
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return List.of();
        }
        return findDungeonRegions(
                column.getX(),
                column.getZ(),
                chunks,
                minY,
                minCobblestone,
                minMossyCobblestone
        );
    }

    /**
     * Returns an empty list without scanning when minCobwebs is zero or less, because
     * matchesMineshaftRoom rejects every spawner then.
     */
    static List<Region> findMineshaftRegions(Column column, int minY, int minCobwebs) {
        if (column == null) {
            return List.of();
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return List.of();
        }
        return findMineshaftRegions(column.getX(), column.getZ(), chunks, minY, minCobwebs);
    }

    static List<Region> findAmethystGeodeRegions(Column column, int minY, int minInner) {
        if (column == null) {
            return List.of();
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return List.of();
        }
        return findAmethystGeodeRegions(column.getX(), column.getZ(), chunks, minY, minInner);
    }

    /**
     * Each region's palette is sampled just before that region is painted. Sections are changed in
     * place, so a later region whose sample margin overlaps an earlier one reads blocks that were
     * already painted. The blocks change even when columnReplaced is false; that flag only reports
     * that a new Column had to be built for tile-entity removal.
     */
    static Result applyRegions(Column column, int minY, int fallbackStateId, List<Region> regions) {
        if (column == null || regions == null || regions.isEmpty()) {
            return Result.empty(column);
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return Result.empty(column);
        }

        for (Region region : regions) {
            paintRegion(chunks, minY, region, TerrainPalette.from(chunks, minY, region, fallbackStateId));
        }

        Column out = stripMaskedTileEntities(column, regions);
        return new Result(out, regions, out != column);
    }

    /**
     * Walks sections from the bottom up. Each spawner that passes the room check adds its own
     * region, so two close spawners give two overlapping regions. The list is allocated only on
     * the first match.
     */
    private static List<Region> findDungeonRegions(int chunkX, int chunkZ, BaseChunk[] chunks,
                                                   int minY, int minCobblestone, int minMossy) {
        List<Region> regions = null;
        for (int i = 0; i < chunks.length; i++) {
            BaseChunk section = chunks[i];
            if (section == null || section.isEmpty()) {
                continue;
            }
            // Section i starts at minY + 16*i. For example, minY -64 and i 5 give a section
            // covering y 16 to 31.
            int sectionMinY = minY + (i << 4);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        if (!isSpawner(section.getBlockId(x, y, z))) {
                            continue;
                        }
                        int worldY = sectionMinY + y;
                        if (!matchesDungeonRoom(chunks, minY, x, worldY, z, minCobblestone, minMossy)) {
                            continue;
                        }
                        if (regions == null) {
                            regions = new ArrayList<>(2);
                        }
                        regions.add(Region.aroundSpawner(chunkX, chunkZ, x, worldY, z));
                    }
                }
            }
        }
        return regions == null ? List.of() : regions;
    }

    /**
     * Same walk as dungeon detection, but the spawner only needs enough cobwebs in the same box
     * around it.
     */
    private static List<Region> findMineshaftRegions(int chunkX, int chunkZ, BaseChunk[] chunks,
                                                     int minY, int minCobwebs) {
        List<Region> regions = null;
        for (int i = 0; i < chunks.length; i++) {
            BaseChunk section = chunks[i];
            if (section == null || section.isEmpty()) {
                continue;
            }
            int sectionMinY = minY + (i << 4);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        if (!isSpawner(section.getBlockId(x, y, z))) {
                            continue;
                        }
                        int worldY = sectionMinY + y;
                        if (!matchesMineshaftRoom(chunks, minY, x, worldY, z, minCobwebs)) {
                            continue;
                        }
                        if (regions == null) {
                            regions = new ArrayList<>(2);
                        }
                        regions.add(Region.aroundSpawner(chunkX, chunkZ, x, worldY, z));
                    }
                }
            }
        }
        return regions == null ? List.of() : regions;
    }

    /**
     * Each budding amethyst block can seed a region. Seeds that already lie inside a found geode
     * shape are skipped, so one geode usually yields one region. The region is centred on the
     * estimated geode centre, not on the seed.
     */
    private static List<Region> findAmethystGeodeRegions(int chunkX, int chunkZ, BaseChunk[] chunks,
                                                         int minY, int minInner) {
        List<Region> regions = null;
        for (int i = 0; i < chunks.length; i++) {
            BaseChunk section = chunks[i];
            if (section == null || section.isEmpty()) {
                continue;
            }
            int sectionMinY = minY + (i << 4);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        if (!isBuddingAmethyst(section.getBlockId(x, y, z))) {
                            continue;
                        }
                        int worldY = sectionMinY + y;
                        // Only the ellipsoid counts here, not the whole bounding box, so budding
                        // blocks near the box corners can still start a second region.
                        if (regions != null && isInsideGeodeRegion(regions, x, worldY, z)) {
                            continue;
                        }
                        if (!matchesAmethystGeode(chunks, minY, x, worldY, z, minInner)) {
                            continue;
                        }

                        GeodeCenter center = estimateGeodeCenter(chunks, minY, x, worldY, z);
                        if (regions == null) {
                            regions = new ArrayList<>(2);
                        }
                        regions.add(Region.aroundGeode(chunkX, chunkZ, center.x(), center.y(), center.z()));
                    }
                }
            }
        }
        return regions == null ? List.of() : regions;
    }

    // Centre of the bounding box of all geode blocks within the column around the given height.
    private static GeodeCenter estimateGeodeCenter(BaseChunk[] chunks, int minY, int x, int y, int z) {
        // Bounds start at the seed, so the box always contains it even when no other geode block
        // is found.
        int minGeodeX = x;
        int maxGeodeX = x;
        int minGeodeY = y;
        int maxGeodeY = y;
        int minGeodeZ = z;
        int maxGeodeZ = z;
        // The x and z loops cover the full column whatever the seed's x/z. Geode blocks from
        // separate geodes within 24 layers therefore widen the same box. Positions outside the
        // sections read as -1 and are ignored.
        for (int checkY = y - GEODE_CENTER_SCAN_RADIUS; checkY <= y + GEODE_CENTER_SCAN_RADIUS; checkY++) {
            for (int checkZ = 0; checkZ < 16; checkZ++) {
                for (int checkX = 0; checkX < 16; checkX++) {
                    if (!isGeodeMaterial(getBlockId(chunks, minY, checkX, checkY, checkZ))) {
                        continue;
                    }
                    minGeodeX = Math.min(minGeodeX, checkX);
                    maxGeodeX = Math.max(maxGeodeX, checkX);
                    minGeodeY = Math.min(minGeodeY, checkY);
                    maxGeodeY = Math.max(maxGeodeY, checkY);
                    minGeodeZ = Math.min(minGeodeZ, checkZ);
                    maxGeodeZ = Math.max(maxGeodeZ, checkZ);
                }
            }
        }
        // The arithmetic shift floors the midpoint: y bounds -5 and -2 give -7 >> 1 = -4, and x
        // bounds 3 and 8 give 5.
        return new GeodeCenter(
                (minGeodeX + maxGeodeX) >> 1,
                (minGeodeY + maxGeodeY) >> 1,
                (minGeodeZ + maxGeodeZ) >> 1
        );
    }

    /**
     * Mossy cobblestone counts toward both totals. Positions past the column edge read as -1 and
     * count as nothing, so spawners near an edge see fewer blocks. Example with minCobblestone 30
     * and minMossy 0: 40 cobblestone with 3 mossy passes; 40 plain cobblestone with no chest
     * fails; 10 cobblestone with 1 mossy and 1 chest passes through the second clause.
     */
    private static boolean matchesDungeonRoom(BaseChunk[] chunks, int minY, int x, int y, int z,
                                              int minCobblestone, int minMossy) {
        int cobblestone = 0;
        int mossy = 0;
        int chests = 0;

        for (int checkY = y - SCAN_Y_BELOW; checkY <= y + SCAN_Y_ABOVE; checkY++) {
            for (int checkZ = z - SCAN_RADIUS_XZ; checkZ <= z + SCAN_RADIUS_XZ; checkZ++) {
                for (int checkX = x - SCAN_RADIUS_XZ; checkX <= x + SCAN_RADIUS_XZ; checkX++) {
                    int stateId = getBlockId(chunks, minY, checkX, checkY, checkZ);
                    if (isCobblestone(stateId)) {
                        cobblestone++;
                    } else if (isMossyCobblestone(stateId)) {
                        cobblestone++;
                        mossy++;
                    } else if (isChest(stateId)) {
                        chests++;
                    }
                }
            }
        }

        // When minMossy is zero or less, a single mossy block is enough. The second clause has a
        // fixed floor of 8 cobblestone but needs both mossy stone and a chest.
        return (cobblestone >= minCobblestone && ((minMossy > 0 ? mossy >= minMossy : mossy > 0) || chests > 0))
                || (cobblestone >= 8 && mossy > 0 && chests > 0);
    }

    private static boolean matchesMineshaftRoom(BaseChunk[] chunks, int minY, int x, int y, int z,
                                                int minCobwebs) {
        if (minCobwebs <= 0) {
            return false;
        }
        int cobwebs = 0;
        for (int checkY = y - SCAN_Y_BELOW; checkY <= y + SCAN_Y_ABOVE; checkY++) {
            for (int checkZ = z - SCAN_RADIUS_XZ; checkZ <= z + SCAN_RADIUS_XZ; checkZ++) {
                for (int checkX = x - SCAN_RADIUS_XZ; checkX <= x + SCAN_RADIUS_XZ; checkX++) {
                    StateType type = blockType(getBlockId(chunks, minY, checkX, checkY, checkZ));
                    if (StateTypes.COBWEB.equals(type)) {
                        cobwebs++;
                    }
                }
            }
        }
        return cobwebs >= minCobwebs;
    }

    /**
     * Needs minInner amethyst-type blocks and at least two shell blocks in the cube. The seed
     * itself counts as inner, so minInner 1 is met by the seed alone.
     */
    private static boolean matchesAmethystGeode(BaseChunk[] chunks, int minY, int x, int y, int z,
                                                int minInner) {
        int inner = 0;
        int shell = 0;
        for (int checkY = y - GEODE_SCAN_RADIUS; checkY <= y + GEODE_SCAN_RADIUS; checkY++) {
            for (int checkZ = z - GEODE_SCAN_RADIUS; checkZ <= z + GEODE_SCAN_RADIUS; checkZ++) {
                for (int checkX = x - GEODE_SCAN_RADIUS; checkX <= x + GEODE_SCAN_RADIUS; checkX++) {
                    int stateId = getBlockId(chunks, minY, checkX, checkY, checkZ);
                    if (isAmethystInner(stateId)) {
                        inner++;
                    } else if (isAmethystShell(stateId)) {
                        shell++;
                    }
                }
            }
        }
        return inner >= minInner && shell >= 2;
    }

    /**
     * Skips non-geode regions, so a spawner region never hides a budding block from geode
     * detection.
     */
    private static boolean isInsideGeodeRegion(List<Region> regions, int x, int y, int z) {
        for (Region region : regions) {
            if (region.geode() && region.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSpawner(int stateId) {
        return StateTypes.SPAWNER.equals(blockType(stateId));
    }

    private static boolean isCobblestone(int stateId) {
        return StateTypes.COBBLESTONE.equals(blockType(stateId));
    }

    private static boolean isMossyCobblestone(int stateId) {
        return StateTypes.MOSSY_COBBLESTONE.equals(blockType(stateId));
    }

    private static boolean isChest(int stateId) {
        StateType type = blockType(stateId);
        return StateTypes.CHEST.equals(type) || StateTypes.TRAPPED_CHEST.equals(type);
    }

    private static boolean isBuddingAmethyst(int stateId) {
        return StateTypes.BUDDING_AMETHYST.equals(blockType(stateId));
    }

    private static boolean isAmethystInner(int stateId) {
        return isAmethystInner(blockType(stateId));
    }

    private static boolean isAmethystInner(StateType type) {
        return StateTypes.AMETHYST_BLOCK.equals(type)
                || StateTypes.BUDDING_AMETHYST.equals(type)
                || StateTypes.AMETHYST_CLUSTER.equals(type)
                || StateTypes.SMALL_AMETHYST_BUD.equals(type)
                || StateTypes.MEDIUM_AMETHYST_BUD.equals(type)
                || StateTypes.LARGE_AMETHYST_BUD.equals(type);
    }

    private static boolean isAmethystShell(int stateId) {
        return isAmethystShell(blockType(stateId));
    }

    private static boolean isAmethystShell(StateType type) {
        return StateTypes.CALCITE.equals(type)
                || StateTypes.SMOOTH_BASALT.equals(type);
    }

    private static boolean isGeodeMaterial(int stateId) {
        return isGeodeMaterial(blockType(stateId));
    }

    private static boolean isGeodeMaterial(StateType type) {
        return isAmethystInner(type) || isAmethystShell(type);
    }

    /**
     * Negative ids, the out-of-column marker, and unknown ids map to null. Every
     * StateTypes.X.equals(null) check below is then false.
     */
    private static StateType blockType(int globalId) {
        if (globalId < 0) {
            return null;
        }
        WrappedBlockState state = WrappedBlockState.getByGlobalId(globalId);
        return state != null ? state.getType() : null;
    }

    // Returns -1 for positions outside this column's sections.
    private static int getBlockId(BaseChunk[] chunks, int minY, int x, int y, int z) {
        if (x < 0 || x > 15 || z < 0 || z > 15) {
            return -1;
        }
        int index = sectionIndexForY(minY, chunks.length, y);
        if (index < 0) {
            return -1;
        }
        BaseChunk section = chunks[index];
        if (section == null) {
            return -1;
        }
        // Offset inside the chosen section. With minY -64 and y 20, the index is 5 and localY is
        // 20 - 16 = 4.
        int localY = y - (minY + (index << 4));
        if (localY < 0 || localY > 15) {
            return -1;
        }
        return section.getBlockId(x, localY, z);
    }

    /**
     * Region x/z bounds may run past the column. Clamping to 0..15 paints only the part inside
     * this column, and layers outside the sections are skipped. The shape test and the palette use
     * world y, while section access uses the local layer.
     */
    private static void paintRegion(BaseChunk[] chunks, int minY, Region region, TerrainPalette palette) {
        for (int y = region.minY(); y <= region.maxY(); y++) {
            int index = sectionIndexForY(minY, chunks.length, y);
            if (index < 0) {
                continue;
            }
            BaseChunk section = chunks[index];
            if (section == null) {
                continue;
            }
            int localY = y - (minY + (index << 4));
            if (localY < 0 || localY > 15) {
                continue;
            }

            for (int z = Math.max(0, region.minZ()); z <= Math.min(15, region.maxZ()); z++) {
                for (int x = Math.max(0, region.minX()); x <= Math.min(15, region.maxX()); x++) {
                    int currentStateId = section.getBlockId(x, localY, z);
                    if (!region.masks(x, y, z, currentStateId)) {
                        continue;
                    }
                    section.set(x, localY, z, palette.stateIdAt(x, y, z));
                }
            }
        }
    }

    /**
     * Null entries are kept. The original column instance is returned when nothing matched, and
     * applyRegions relies on that identity to set columnReplaced.
     */
    private static Column stripMaskedTileEntities(Column column, List<Region> regions) {
        TileEntity[] tileEntities = column.getTileEntities();
        if (tileEntities == null || tileEntities.length == 0) {
            return column;
        }
        List<TileEntity> filtered = new ArrayList<>(tileEntities.length);
        boolean changed = false;
        for (TileEntity tileEntity : tileEntities) {
            if (tileEntity != null
                    && isInsideAnyRegion(regions, tileEntity.getX(), tileEntity.getY(), tileEntity.getZ())) {
                changed = true;
                continue;
            }
            filtered.add(tileEntity);
        }
        if (!changed) {
            return column;
        }
        // The new column reuses the same, already painted sections array. Only the tile-entity
        // array differs.
        return copyColumn(column, filtered.toArray(TileEntity[]::new));
    }

    private static boolean isInsideAnyRegion(List<Region> regions, int x, int y, int z) {
        for (Region region : regions) {
            if (region.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the richest constructor the data allows, in this order: int biome data, byte biome
     * data, NBT heightmaps, map heightmaps, then sections and tile entities only.
     */
    private static Column copyColumn(Column column, TileEntity[] tileEntities) {
        BaseChunk[] chunks = column.getChunks();
        if (column.hasBiomeData()) {
            int[] biomeInts = column.getBiomeDataInts();
            if (biomeInts != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks,
                        tileEntities, column.getHeightMaps(), biomeInts);
            }
            byte[] biomeBytes = column.getBiomeDataBytes();
            if (biomeBytes != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks,
                        tileEntities, column.getHeightMaps(), biomeBytes);
            }
        }
        if (column.hasHeightMaps()) {
            NBTCompound heightMaps = column.getHeightMaps();
            if (heightMaps != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks,
                        tileEntities, heightMaps);
            }
            Map heightmaps = column.getHeightmaps();
            if (heightmaps != null) {
                return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks,
                        tileEntities, heightmaps);
            }
        }
        return new Column(column.getX(), column.getZ(), column.isFullChunk(), chunks, tileEntities);
    }

    /**
     * Keeps a solid state id. Otherwise it returns the deepslate fallback, which includes negative
     * or unknown ids.
     */
    static int solidFallbackStateId(int stateId) {
        StateType type = blockType(stateId);
        return type != null && type.isSolid() ? stateId : SolidFallback.STATE_ID;
    }

    static WrappedBlockState solidFallbackBlockState(WrappedBlockState state) {
        return state != null && state.getType() != null && state.getType().isSolid()
                ? state
                : SolidFallback.BLOCK_STATE;
    }

    /**
     * The arithmetic shift floors, so any y below minY gives a negative index. With minY -64, y
     * -65 gives -1, and a y at or above the top section gives sectionCount; both return -1.
     */
    private static int sectionIndexForY(int minY, int sectionCount, int y) {
        int index = (y - minY) >> 4;
        return index < 0 || index >= sectionCount ? -1 : index;
    }

    // Geode regions sample only solid blocks; others may also take water, lava or bubble columns.
    private static boolean isTerrainFillSample(int stateId, boolean allowHollow) {
        StateType type = blockType(stateId);
        // Air, unreadable ids and any geode material are never sampled, so the fill cannot bring
        // amethyst, calcite or basalt back.
        if (type == null || type.isAir() || isGeodeMaterial(type)) {
            return false;
        }
        if (type.isSolid()) {
            return true;
        }
        return !allowHollow && (StateTypes.WATER.equals(type)
                || StateTypes.LAVA.equals(type)
                || StateTypes.BUBBLE_COLUMN.equals(type));
    }

    // Deterministic positional hash used for region shapes and palette noise.
    private static int hash(int x, int y, int z, int seed) {
        // Mixes the coordinates with multiplies, rotations and xor-shifts. Int overflow simply
        // wraps. The result can be negative, which is why callers reduce it with Math.floorMod.
        int h = seed;
        h ^= x * 0x45d9f3b;
        h = Integer.rotateLeft(h, 13);
        h ^= y * 0x119de1f3;
        h = Integer.rotateLeft(h, 11);
        h ^= z * 0x3449b4b;
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        return h;
    }

    /**
     * column is the input column, possibly with painted sections, unless columnReplaced is true,
     * in which case it is a fresh copy without the masked tile entities.
     */
    record Result(Column column, List<Region> regions, boolean columnReplaced) {
        static Result empty(Column column) {
            return new Result(column, List.of(), false);
        }

        boolean hasRegions() {
            return !regions.isEmpty();
        }
    }

    private record GeodeCenter(int x, int y, int z) {
    }

    /**
     * x/z bounds and centre are column-local, y is world height. The seed is hashed from world
     * coordinates, so the same structure keeps the same outline across calls. cuboid makes every
     * position in the bounding box count; geode switches to the ellipsoid test.
     */
    record Region(int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                  int centerX, int centerY, int centerZ, int seed, boolean cuboid,
                  boolean geode) {

        /**
         * Example: a spawner at local (3, 40, 12) in chunk (2, -1) has world x 35 and world z -4.
         * Its box spans x -2..8, y 38..43 and z 7..17.
         */
        static Region aroundSpawner(int chunkX, int chunkZ, int x, int y, int z) {
            int worldX = (chunkX << 4) + x;
            int worldZ = (chunkZ << 4) + z;
            return new Region(
                    x - MASK_RADIUS_XZ,
                    x + MASK_RADIUS_XZ,
                    y - MASK_Y_BELOW,
                    y + MASK_Y_ABOVE,
                    z - MASK_RADIUS_XZ,
                    z + MASK_RADIUS_XZ,
                    x,
                    y,
                    z,
                    hash(worldX, y, worldZ, 0x5a17d00d),
                    false,
                    false
            );
        }

        /**
         * Same layout around an estimated geode centre, with a different hash seed and the geode
         * flag set.
         */
        static Region aroundGeode(int chunkX, int chunkZ, int x, int y, int z) {
            int worldX = (chunkX << 4) + x;
            int worldZ = (chunkZ << 4) + z;
            return new Region(
                    x - GEODE_MASK_RADIUS_XZ,
                    x + GEODE_MASK_RADIUS_XZ,
                    y - GEODE_MASK_Y,
                    y + GEODE_MASK_Y,
                    z - GEODE_MASK_RADIUS_XZ,
                    z + GEODE_MASK_RADIUS_XZ,
                    x,
                    y,
                    z,
                    hash(worldX, y, worldZ, 0x6e0d3e01),
                    false,
                    true
            );
        }

        /**
         * Inside the box, a core of dx≤3, dz≤3, dy≤2 is always included. Beyond it, a diamond
         * limit of 8 plus a taper of 0 to 3 applies, and the taper is shared by 2x2x2 cells.
         * Example: dx 4, dz 3, dy 3 gives footprint 9, so the position is inside only where the
         * taper is at least 1. Corners with dx = dz = 5 need a taper of 2 or more.
         */
        boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
                return false;
            }
            if (cuboid) {
                return true;
            }
            if (geode) {
                return containsGeode(x, y, z);
            }

            int dx = Math.abs(x - centerX);
            int dy = Math.abs(y - centerY);
            int dz = Math.abs(z - centerZ);

            if (dx <= 3 && dz <= 3 && dy <= 2) {
                return true;
            }

            // Rough, noisy diamond outline around the solid core.
            int taper = Math.floorMod(hash(x >> 1, y >> 1, z >> 1, seed), 4);
            int footprint = dx + dz + Math.max(0, dy - 1);
            return footprint <= 8 + taper;
        }

        /**
         * Geode regions also repaint any geode material anywhere in their bounding box, so shell
         * or amethyst that pokes past the noisy ellipsoid is covered too. Other regions mask
         * exactly their contains shape.
         */
        boolean masks(int x, int y, int z, int stateId) {
            if (contains(x, y, z)) {
                return true;
            }
            return geode && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ
                    && isGeodeMaterial(stateId);
        }

        // Weighted ellipsoid test with a noisy radius.
        private boolean containsGeode(int x, int y, int z) {
            long yWeight = 144L;
            long xzWeight = 144L;
            long dx = x - centerX;
            long dy = y - centerY;
            long dz = z - centerZ;
            // With both weights at 144, the test becomes dx²+dy²+dz² ≤ 144 + 6k, where k is 0..4
            // from the hash. That is a radius of 12 to about 13. Example: (12, 0, 2) sums to 148
            // and lies inside only where k ≥ 1. Longs keep the products from overflowing.
            long distance = dx * dx * xzWeight + dy * dy * yWeight + dz * dz * xzWeight;
            long limit = yWeight * xzWeight;
            long wobble = limit * Math.floorMod(hash(x >> 1, y >> 1, z >> 1, seed), 5) / 24L;
            return distance <= limit + wobble;
        }
    }

    /**
     * Three state ids, chosen by the noise in stateIdAt about 68%, 23% and 9% of the time.
     */
    private record TerrainPalette(int primaryStateId, int secondaryStateId, int accentStateId) {

        static TerrainPalette from(BaseChunk[] chunks, int minY, Region region, int fallbackStateId) {
            // Slots 0..15 hold sampled state ids, slots 16..31 their counts.
            int[] samples = new int[32];
            int kinds = 0;

            // Scans the bounding box widened by two on every side and skips positions inside the
            // shape. The samples therefore come from the shell just outside the masked volume,
            // plus the box corners that the noisy outline leaves out.
            for (int y = region.minY() - 2; y <= region.maxY() + 2; y++) {
                for (int z = region.minZ() - 2; z <= region.maxZ() + 2; z++) {
                    for (int x = region.minX() - 2; x <= region.maxX() + 2; x++) {
                        if (region.contains(x, y, z)) {
                            continue;
                        }
                        int stateId = getBlockId(chunks, minY, x, y, z);
                        if (!isTerrainFillSample(stateId, region.geode())) {
                            continue;
                        }

                        int index = -1;
                        for (int i = 0; i < kinds; i++) {
                            if (samples[i] == stateId) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            samples[16 + index]++;
                            continue;
                        }
                        // At most 16 distinct ids are tracked. Later new ids are dropped, but ids
                        // already tracked keep counting.
                        if (kinds >= 16) {
                            continue;
                        }
                        samples[kinds] = stateId;
                        samples[16 + kinds] = 1;
                        kinds++;
                    }
                }
            }

            if (kinds == 0) {
                // A geode region gets a solid fallback, so a non-solid fallbackStateId is swapped
                // for deepslate. Other regions use the given id as is.
                int fallback = region.geode() ? solidFallbackStateId(fallbackStateId) : fallbackStateId;
                return new TerrainPalette(fallback, fallback, fallback);
            }

            // Single pass keeping the top three counts. Strict comparisons keep the earlier index
            // on ties. Example counts [5, 9, 3, 7] give first = index 1 (9), second = index 3 (7),
            // third = index 0 (5).
            int firstIndex = 0;
            int secondIndex = -1;
            int thirdIndex = -1;
            for (int i = 0; i < kinds; i++) {
                if (samples[16 + i] > samples[16 + firstIndex]) {
                    thirdIndex = secondIndex;
                    secondIndex = firstIndex;
                    firstIndex = i;
                } else if (i != firstIndex && (secondIndex < 0 || samples[16 + i] > samples[16 + secondIndex])) {
                    thirdIndex = secondIndex;
                    secondIndex = i;
                } else if (i != firstIndex && i != secondIndex
                        && (thirdIndex < 0 || samples[16 + i] > samples[16 + thirdIndex])) {
                    thirdIndex = i;
                }
            }

            // With fewer than three kinds the slots repeat; with one kind all three are the same
            // id.
            if (secondIndex < 0) {
                secondIndex = firstIndex;
            }
            if (thirdIndex < 0) {
                thirdIndex = secondIndex;
            }
            return new TerrainPalette(samples[firstIndex], samples[secondIndex], samples[thirdIndex]);
        }

        int stateIdAt(int x, int y, int z) {
            // Uses a fixed seed and halved coordinates, so 2x2x2 cells share one pick. The hash
            // takes no chunk coordinates, so the same local position in different columns gets the
            // same pick.
            int noise = Math.floorMod(hash(x >> 1, y >> 1, z >> 1, 0x51f15eed), 100);
            if (noise < 68) {
                return primaryStateId;
            }
            if (noise < 91) {
                return secondaryStateId;
            }
            return accentStateId;
        }
    }

    /**
     * Holder class, so the deepslate state is created only when a fallback is first used.
     */
    private static final class SolidFallback {
        private static final WrappedBlockState BLOCK_STATE = StateTypes.DEEPSLATE.createBlockState();
        private static final int STATE_ID = BLOCK_STATE.getGlobalId();
    }
}
