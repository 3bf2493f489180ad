/*
 * A fixed-size in-memory box of occlusion flags, addressed in world block coordinates relative to
 * an origin corner. Writes through set or fill and reads through get or isOccluding all go through
 * index. Positions outside the box are therefore ignored on write and read as non-occluding. minY
 * and maxY report the vertical span the box covers.
 */
package px86.phantom.trace;

public final class ArrayOcclusionGrid implements OcclusionGrid {
    private final int originX, originY, originZ;
    private final int sizeX, sizeY, sizeZ;
    private final boolean[] cells;
    private final int minY, maxY;

    public ArrayOcclusionGrid(int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ) {
        // Rejecting zero or negative sizes keeps the cell array non-empty and the bounds test in
        // index meaningful.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) throw new IllegalArgumentException("grid size must be positive");
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new boolean[sizeX * sizeY * sizeZ];
        this.minY = originY;
        // maxY is inclusive: origin 64 with sizeY 10 covers 64 to 73.
        this.maxY = originY + sizeY - 1;
    }

    /**
     * Corners may be given in either order, and both ends are inclusive, so fill(2,0,0,0,0,0,true)
     * marks x = 0, 1 and 2. Cells outside the grid are dropped by set.
     */
    public ArrayOcclusionGrid fill(int ax, int ay, int az, int bx, int by, int bz, boolean occluding) {
        int minX = Math.min(ax, bx);
        int maxX = Math.max(ax, bx);
        int minY = Math.min(ay, by);
        int maxY = Math.max(ay, by);
        int minZ = Math.min(az, bz);
        int maxZ = Math.max(az, bz);
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    set(x, y, z, occluding);
                }
            }
        }
        return this;
    }

    public ArrayOcclusionGrid set(int x, int y, int z, boolean occluding) {
        int index = index(x, y, z);
        // An index of -1 means out of bounds, so the write is silently skipped.
        if (index >= 0) cells[index] = occluding;
        return this;
    }

    public boolean get(int x, int y, int z) {
        int index = index(x, y, z);
        // Out-of-range positions read as false, that is, open space.
        return index >= 0 && cells[index];
    }

    @Override
    public boolean isOccluding(int x, int y, int z) {
        return get(x, y, z);
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    // Returns -1 for positions outside the grid; layout is y-major, then z, then x.
    private int index(int x, int y, int z) {
        int dx = x - originX;
        int dy = y - originY;
        int dz = z - originZ;
        if (dx < 0 || dy < 0 || dz < 0 || dx >= sizeX || dy >= sizeY || dz >= sizeZ) return -1;
        // Example: with sizeX 4 and sizeZ 3, offset (dx 1, dy 1, dz 2) maps to ((1*3)+2)*4+1 = 21.
        return ((dy * sizeZ) + dz) * sizeX + dx;
    }
}
