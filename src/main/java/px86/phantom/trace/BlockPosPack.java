/*
 * Packs block positions and chunk coordinates into single long keys and unpacks them again.
 */
package px86.phantom.trace;

public final class BlockPosPack {
    private BlockPosPack() {
    }

    // Layout: 26 bits x (high), 26 bits z, 12 bits y (low); y and z are sign-extended on unpack.
    public static long pack(int x, int y, int z) {
        return ((long) (x & 0x3ffffffL) << 38)
                | ((long) (z & 0x3ffffffL) << 12)
                | (y & 0xfffL);
    }

    public static int x(long packed) {
        // The arithmetic right shift brings back the sign of x from the top 26 bits.
        return (int) (packed >> 38);
    }

    public static int y(long packed) {
        // Example: y = -1 packs to the low 12 bits all set. Shifting it to the top and back with
        // an arithmetic shift restores -1, so y from -2048 to 2047 round-trips.
        return (int) ((packed << 52) >> 52);
    }

    public static int z(long packed) {
        return (int) ((packed << 26) >> 38);
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // Masking chunkZ stops a negative z from filling the high half that holds chunkX.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    public static int chunkX(long chunkKey) {
        return (int) (chunkKey >> 32);
    }

    public static int chunkZ(long chunkKey) {
        return (int) chunkKey;
    }

    public static long chunkKeyOfBlock(int x, int z) {
        // The shift by 4 floors toward negative infinity, so block -1 falls in chunk -1, not chunk
        // 0.
        return chunkKey(x >> 4, z >> 4);
    }
}
