/*
 * Finds the chunk columns that can be seen from a point by marching rays out of the block above
 * the eye. A horizontal ring of rays and a set of directions spread over the whole sphere are each
 * marched one block per unit of distance, and each see-through block in a loaded chunk adds its
 * chunk to a private LongHashSet of packed keys. A ray ends at the world's height limits, at an
 * unloaded chunk or at the first block that is not see-through. The result comes back as a
 * primitive array or as a boxed Set, and an optional ScanStatus records whether any ray ended at
 * an unloaded chunk.
 */
package px86.phantom.track;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;

import px86.phantom.trace.OreCatalog;

/**
 * Reconstructs which chunk columns are visible from the player's eye by marching rays through
 * loaded see-through blocks.
 */
public final class LineOfSight {
    /**
     * Ring size is rays * 4 clamped to 96..384: 10 rays give 96, 64 give 256 and 200 give 384.
     */
    private static final int MIN_HORIZONTAL_RAYS = 96;
    private static final int MAX_HORIZONTAL_RAYS = 384;
    private static final int HORIZONTAL_RAY_MULTIPLIER = 4;

    private LineOfSight() {
    }

    /**
     * Returns the visible chunk keys as a boxed set.
     */
    public static Set<Long> openChunks(World world, int x, int eyeY, int z, int radiusChunks, int rays) {
        long[] keys = openChunkKeys(world, x, eyeY, z, radiusChunks, rays);
        // Twice the key count is used as the initial capacity, so filling the set stays below
        // HashSet's default load factor and the set does not grow.
        Set<Long> result = new HashSet<>(keys.length * 2);
        for (long key : keys) {
            result.add(key);
        }
        return result;
    }

    /**
     * Uses an open hash set during ray marching, avoiding boxed Long allocations.
     */
    public static long[] openChunkKeys(World world, int x, int eyeY, int z, int radiusChunks, int rays) {
        return openChunkKeys(world, x, eyeY, z, radiusChunks, rays, null);
    }

    /**
     * Like {@link #openChunkKeys(World, int, int, int, int, int)} and reports whether a ray
     * stopped at an unloaded chunk.
     */
    public static long[] openChunkKeys(World world, int x, int eyeY, int z, int radiusChunks, int rays,
            ScanStatus status) {
        // Clearing first means the status describes only this call.
        if (status != null) status.reset();
        int side = radiusChunks * 2 + 1;
        // Expected size comes from the square of chunks within the radius: radius 4 gives side 9
        // and 162.
        LongHashSet set = new LongHashSet(Math.max(16, side * side * 2));
        // The start chunk is always in the result, even when every ray stops at once.
        set.add(packChunk(x >> 4, z >> 4));
        // The radius in chunks becomes a distance in blocks along each ray.
        int maxDist = radiusChunks * 16;
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight() - 1;
        // One block above the eye, but never above the top buildable layer.
        int topY = Math.min(eyeY + 1, maxHeight);

        fireHorizontalRing(world, x, topY, z, maxDist, minHeight, maxHeight, rays, set, status);
        fireSphericalShell(world, x, topY, z, maxDist, minHeight, maxHeight, rays, set, status);

        return set.toArray();
    }

    private static void fireHorizontalRing(World world, int x, int y, int z, int maxDist, int minY, int maxY,
                                           int rays, LongHashSet set, ScanStatus status) {
        int count = (int) Math.max(MIN_HORIZONTAL_RAYS, Math.min(MAX_HORIZONTAL_RAYS,
                rays * (long) HORIZONTAL_RAY_MULTIPLIER));
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced around the full circle.
            double angle = Math.PI * 2 * i / count;
            march(world, x, y, z, Math.cos(angle), 0, Math.sin(angle), maxDist, minY, maxY, set, status);
        }
    }

    private static void fireSphericalShell(World world, int x, int y, int z, int maxDist, int minY, int maxY,
                                           int rays, LongHashSet set, ScanStatus status) {
        // The golden angle, about 2.39996 radians, turns each next direction around the vertical
        // axis; this spreads the directions fairly evenly. If rays is 0, no shell rays are fired,
        // but the ring still fires at least 96.
        double goldenAngle = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < rays; i++) {
            // dy drops in equal steps from near 1 to near -1: with 4 rays it is 0.75, 0.25, -0.25
            // and -0.75.
            double dy = 1 - (2.0 * (i + 0.5) / rays);
            // Clamping at zero keeps rounding error from passing a negative value to sqrt.
            double radius = Math.sqrt(Math.max(0, 1 - dy * dy));
            double angle = goldenAngle * i;
            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;
            march(world, x, y, z, dx, dy, dz, maxDist, minY, maxY, set, status);
        }
    }

    private static void march(World world, int x, int y, int z, double dx, double dy, double dz, int maxDist,
                              int minY, int maxY, LongHashSet set, ScanStatus status) {
        int lastX = x;
        int lastY = y;
        int lastZ = z;
        // Samples lie at whole-block distances from the start, rounded to the nearest block; the
        // start block itself (d = 0) is never tested.
        for (int d = 1; d <= maxDist; d++) {
            int cx = x + (int) Math.round(dx * d);
            int cy = y + (int) Math.round(dy * d);
            int cz = z + (int) Math.round(dz * d);
            // Two distances can round to the same block; the repeat is skipped so the block is not
            // read again.
            if (cx == lastX && cy == lastY && cz == lastZ) continue;
            lastX = cx;
            lastY = cy;
            lastZ = cz;
            // Leaving the build height ends the ray, with no retry flag set.
            if (cy < minY || cy > maxY) break;
            if (!world.isChunkLoaded(cx >> 4, cz >> 4)) {
                if (status != null) status.stoppedOnUnloadedChunk = true;
                break;
            }
            // The blocking block's chunk is not added; only blocks the ray passes through count.
            if (!isSeeThrough(world.getBlockAt(cx, cy, cz).getType())) break;
            set.add(packChunk(cx >> 4, cz >> 4));
        }
    }

    private static boolean isSeeThrough(Material material) {
        return OreCatalog.isSeeThrough(material);
    }

    /**
     * A small mutable result of one ray-marching pass.
     */
    public static final class ScanStatus {
        private boolean stoppedOnUnloadedChunk;

        private void reset() {
            stoppedOnUnloadedChunk = false;
        }

        /**
         * @return whether a ray reached an unloaded chunk and may reveal additional columns later.
         */
        public boolean needsRetry() {
            return stoppedOnUnloadedChunk;
        }
    }

    /**
     * chunkX fills the high 32 bits and chunkZ, masked so a negative value does not sign-extend
     * over them, fills the low 32 bits; (1, -1) packs to 0x00000001FFFFFFFF, and chunk (0, 0)
     * packs to 0.
     */
    public static long packChunk(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Primitive-only open-addressed set for packed chunk keys. @see LongChunkSet
     */
    private static final class LongHashSet {
        /**
         * A zero in the table marks an empty slot, so key 0, chunk (0, 0), is tracked in hasZero
         * instead.
         */
        private static final float LOAD_FACTOR = 0.7f;

        private long[] table;
        private int mask;
        private int size;
        private boolean hasZero;

        private LongHashSet(int expected) {
            int capacity = 16;
            // Capacity is the smallest power of two, at least 16, that is at least expected / 0.7
            // + 1: an expected size of 162 needs 232 and gets 256.
            int minCapacity = Math.max(1, (int) (expected / LOAD_FACTOR) + 1);
            while (capacity < minCapacity) {
                capacity <<= 1;
            }
            this.table = new long[capacity];
            this.mask = capacity - 1;
        }

        private void add(long key) {
            if (key == 0) {
                if (!hasZero) {
                    hasZero = true;
                    size++;
                }
                return;
            }
            // size also counts the zero key, which never takes a table slot, so growth can come a
            // little early but never late.
            if (size + 1 > table.length * LOAD_FACTOR) {
                resize();
            }
            int i = mix(key) & mask;
            while (true) {
                long current = table[i];
                if (current == 0) {
                    table[i] = key;
                    size++;
                    return;
                }
                if (current == key) return;
                i = (i + 1) & mask;
            }
        }

        private long[] toArray() {
            long[] result = new long[size];
            int n = 0;
            // The zero key, when present, comes first, followed by the other keys in slot order.
            if (hasZero) result[n++] = 0;
            for (long key : table) {
                if (key != 0) result[n++] = key;
            }
            return result;
        }

        private void resize() {
            long[] old = table;
            table = new long[old.length << 1];
            mask = table.length - 1;
            for (long key : old) {
                if (key == 0) continue;
                // Rehashing moves keys only, so size stays the same.
                int i = mix(key) & mask;
                while (table[i] != 0) i = (i + 1) & mask;
                table[i] = key;
            }
        }

        private static int mix(long value) {
            value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
            value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
            return (int) (value ^ (value >>> 32));
        }
    }
}
