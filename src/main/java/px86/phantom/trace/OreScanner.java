/*
 * Walks every block of a column view from the bottom up, row by row in z then x, and collects the
 * ones the catalog traces that have at least one face next to a see-through neighbour. Each found
 * site gets world X/Z by adding the chunk origin and is created hidden. The ColumnView interface
 * lets the same scan run over packet sections or an in-memory array.
 */
package px86.phantom.trace;

import java.util.ArrayList;
import java.util.List;

/** Finds exposed traced blocks in a 16x16xH column view. */
public final class OreScanner {
    /**
     * The six face-adjacent offsets; diagonal neighbours are never checked.
     */
    private static final int[][] FACE_NEIGHBOURS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private OreScanner() {}

    /**
     * The budget is tested at every loop level, so scanning stops once that many sites are found,
     * and the lowest ones are kept. The initial capacity is capped at 32 so a large budget does
     * not preallocate a large list.
     */
    public static List<OreSite> scan(int chunkX, int chunkZ, ColumnView view,
                                     OreCatalog catalog, int budget) {
        if (view == null || catalog == null || budget <= 0) return List.of();
        int min = view.minY();
        int max = view.maxY();
        int originX = chunkX << 4;
        int originZ = chunkZ << 4;
        ArrayList<OreSite> out = new ArrayList<>(Math.min(budget, 32));
        for (int y = min; y <= max && out.size() < budget; y++) {
            for (int z = 0; z < 16 && out.size() < budget; z++) {
                for (int x = 0; x < 16 && out.size() < budget; x++) {
                    String material = view.material(x, y, z);
                    if (!catalog.isTraceBlock(material)) continue;
                    if (isExposed(view, x, y, z)) {
                        out.add(new OreSite(originX + x, y, originZ + z, material, true));
                    }
                }
            }
        }
        return out;
    }

    /**
     * A neighbour beyond the column's X/Z edge or outside its height range counts as open, since
     * the view has no block for it; a block at x = 15 is therefore always exposed through its +X
     * face.
     */
    public static boolean isExposed(ColumnView view, int x, int y, int z) {
        for (int[] d : FACE_NEIGHBOURS) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if (nx < 0 || nx > 15 || nz < 0 || nz > 15) return true;
            if (ny < view.minY() || ny > view.maxY()) return true;
            if (!view.occludes(nx, ny, nz)) return true;
        }
        return false;
    }

    public interface ColumnView {
        int minY();
        int maxY();
        String material(int x, int y, int z);
        boolean occludes(int x, int y, int z);
    }

    /** Array-backed column view, initially all air. */
    public static final class ArrayColumn implements ColumnView {
        private final int minY;
        /**
         * Indexed [x][y - minY][z]. Solidity is stored apart from the name, so occlusion here
         * ignores OreCatalog's name rules.
         */
        private final String[][][] material; // x, y-minY, z
        private final boolean[][][] solid;

        /**
         * Every cell starts as "AIR" and not solid; a height of zero or less is rejected.
         */
        public ArrayColumn(int minY, int height) {
            if (height <= 0) throw new IllegalArgumentException("height");
            this.minY = minY;
            material = new String[16][height][16];
            solid = new boolean[16][height][16];
            for (int x = 0; x < 16; x++) for (int y = 0; y < height; y++) for (int z = 0; z < 16; z++) material[x][y][z] = "AIR";
        }

        /**
         * No bounds check: coordinates outside the column throw ArrayIndexOutOfBoundsException.
         * Returns this so calls can be chained.
         */
        public ArrayColumn set(int x, int y, int z, String blockId, boolean occluding) {
            int yi = y - minY;
            material[x][yi][z] = blockId;
            solid[x][yi][z] = occluding;
            return this;
        }

        public ArrayColumn fillLayer(int y, String blockId, boolean occluding) {
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) set(x, y, z, blockId, occluding);
            return this;
        }

        @Override public int minY() { return minY; }
        @Override public int maxY() { return minY + material[0].length - 1; }
        @Override public String material(int x, int y, int z) {
            int yi = y - minY;
            // Reads outside the column return "AIR", and occludes returns false there, rather than
            // throwing.
            if (x < 0 || x > 15 || z < 0 || z > 15 || yi < 0 || yi >= material[0].length) return "AIR";
            return material[x][yi][z];
        }
        @Override public boolean occludes(int x, int y, int z) {
            int yi = y - minY;
            return x >= 0 && x <= 15 && z >= 0 && z <= 15 && yi >= 0 && yi < solid[0].length && solid[x][yi][z];
        }
    }
}
