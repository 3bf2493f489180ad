/*
 * Masks a chunk column decoded from a packet. OreScanner finds traced blocks with at least one
 * see-through face, each one's state in its section is overwritten with the realm's fill state,
 * and tile entities at those positions are removed. Sections are edited in place, so the caller's
 * column sees the block changes. Tile removal instead builds a new Column that shares the same
 * sections and carries over height maps and biome data where present. The returned sites are the
 * scanned ones, each created with hidden set to true.
 */
package px86.phantom.trace;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Replaces exposed traced blocks in a decoded PacketEvents column with the
 * realm's fill block and drops their tile entities. The returned sites are
 * the ones that were masked.
 */
public final class OreColumnMask {
    private OreColumnMask() {}

    /**
     * replaced is true when at least one block state was rewritten or the tile list was filtered.
     */
    public record Result(Column column, List<OreSite> sites, boolean replaced) {
        static Result empty(Column column) {
            return new Result(column, List.of(), false);
        }
    }

    /**
     * budget caps how many sites the scan returns, so at most that many blocks are masked per
     * call, and zero or a negative value returns the column untouched. minY is the lowest block Y
     * and maps to section 0.
     */
    public static Result apply(Column column, int minY, OreCatalog catalog,
                               int budget, OreCatalog.Realm realm) {
        if (column == null || catalog == null || budget <= 0) {
            return Result.empty(column);
        }
        BaseChunk[] chunks = column.getChunks();
        if (chunks == null || chunks.length == 0) {
            return Result.empty(column);
        }
        PacketColumn view = new PacketColumn(chunks, minY);
        List<OreSite> sites = OreScanner.scan(column.getX(), column.getZ(), view, catalog, budget);
        if (sites.isEmpty()) {
            return Result.empty(column);
        }
        boolean replaced = false;
        for (OreSite site : sites) {
            // Worked example with minY = -64: y = -50 gives yIndex 14, section 0, local Y 14, and
            // y = 5 gives yIndex 69, section 4, local Y 5. The & 15 mask also handles negative
            // world X/Z, so x = -3 gives local 13.
            int localX = site.x & 15;
            int localZ = site.z & 15;
            int yIndex = site.y - minY;
            int sectionIndex = yIndex >> 4;
            int localY = yIndex & 15;
            // A site outside the section array or in a null section is skipped, leaving that block
            // unchanged while it stays listed in the result.
            if (sectionIndex < 0 || sectionIndex >= chunks.length) {
                continue;
            }
            BaseChunk section = chunks[sectionIndex];
            if (section == null) {
                continue;
            }
            int fillState = fillStateId(site.y, realm);
            // Comparing first means a block that already holds the fill state does not count as a
            // replacement.
            if (section.getBlockId(localX, localY, localZ) != fillState) {
                section.set(localX, localY, localZ, fillState);
                replaced = true;
            }
        }
        Column out = stripTiles(column, sites);
        // A column other than the input means tiles were dropped, which also counts as a change.
        return new Result(out, sites, replaced || out != column);
    }

    /**
     * Looks the fill material up by its lowercase name. An unknown name falls back to stone, and a
     * missing block state yields global id 0.
     */
    static int fillStateId(int y, OreCatalog.Realm realm) {
        StateType type = StateTypes.getByName(OreCatalog.fillName(y, realm).toLowerCase(Locale.ROOT));
        if (type == null) type = StateTypes.STONE;
        WrappedBlockState state = type.createBlockState();
        return state == null ? 0 : state.getGlobalId();
    }

    private static Column stripTiles(Column original, List<OreSite> sites) {
        TileEntity[] tiles = original.getTileEntities();
        if (tiles == null || tiles.length == 0) {
            return original;
        }
        Set<Long> removed = new HashSet<>(sites.size() * 2);
        // Tile entities are compared by chunk-local X/Z with world Y, so site keys are shifted by
        // the chunk origin the same way before matching.
        int cx = original.getX() << 4;
        int cz = original.getZ() << 4;
        for (OreSite site : sites) removed.add(BlockPosPack.pack(site.x - cx, site.y, site.z - cz));

        ArrayList<TileEntity> retained = new ArrayList<>(tiles.length);
        boolean changed = false;
        for (TileEntity tile : tiles) {
            if (tile != null && removed.contains(BlockPosPack.pack(tile.getX(), tile.getY(), tile.getZ()))) {
                changed = true;
                continue;
            }
            retained.add(tile);
        }
        // A copy is made only when a tile was removed, so callers can tell from identity whether
        // tiles changed.
        return changed ? copyColumn(original, retained.toArray(TileEntity[]::new)) : original;
    }

    /**
     * Chooses a Column constructor by what the original holds: biome ints, then biome bytes (both
     * carrying the height maps along), then NBT height maps, then the legacy map form, and
     * otherwise chunks and tiles only.
     */
    private static Column copyColumn(Column original, TileEntity[] tiles) {
        BaseChunk[] chunks = original.getChunks();
        if (original.hasBiomeData()) {
            int[] ints = original.getBiomeDataInts();
            if (ints != null) return new Column(original.getX(), original.getZ(),
                    original.isFullChunk(), chunks, tiles, original.getHeightMaps(), ints);
            byte[] bytes = original.getBiomeDataBytes();
            if (bytes != null) return new Column(original.getX(), original.getZ(),
                    original.isFullChunk(), chunks, tiles, original.getHeightMaps(), bytes);
        }
        if (original.hasHeightMaps()) {
            NBTCompound compound = original.getHeightMaps();
            if (compound != null) return new Column(original.getX(), original.getZ(),
                    original.isFullChunk(), chunks, tiles, compound);
            Map legacy = original.getHeightmaps();
            if (legacy != null) return new Column(original.getX(), original.getZ(),
                    original.isFullChunk(), chunks, tiles, legacy);
        }
        return new Column(original.getX(), original.getZ(), original.isFullChunk(), chunks, tiles);
    }

    /**
     * Exposes the packet sections to OreScanner with chunk-local X/Z and world Y. maxY follows
     * from the section count, so 24 sections starting at -64 give 319.
     */
    static final class PacketColumn implements OreScanner.ColumnView {
        private final BaseChunk[] sections;
        private final int minHeight;
        PacketColumn(BaseChunk[] sections, int minHeight) { this.sections = sections; this.minHeight = minHeight; }
        @Override public int minY() { return minHeight; }
        @Override public int maxY() { return minHeight + (sections.length << 4) - 1; }
        /**
         * Absent sections, out-of-range Y, unknown ids and lookup failures all read as "AIR",
         * which is see-through, so any traced block beside one of them counts as exposed.
         */
        @Override public String material(int x, int y, int z) {
            int id = blockId(x, y, z);
            if (id < 0) return "AIR";
            try {
                WrappedBlockState state = WrappedBlockState.getByGlobalId(id);
                StateType type = state == null ? null : state.getType();
                return type == null ? "AIR" : OreCatalog.normalizeOne(type.getName());
            } catch (Exception ignored) {
                return "AIR";
            }
        }
        @Override public boolean occludes(int x, int y, int z) { return OreCatalog.occludes(material(x, y, z)); }
        /**
         * Splits Y into a section index (>> 4) and a row (& 15). A Y below minHeight gives a
         * negative index and returns -1.
         */
        private int blockId(int x, int y, int z) {
            int yIndex = y - minHeight;
            int index = yIndex >> 4;
            if (index < 0 || index >= sections.length) return -1;
            BaseChunk section = sections[index];
            return section == null ? -1 : section.getBlockId(x, yIndex & 15, z);
        }
    }
}
