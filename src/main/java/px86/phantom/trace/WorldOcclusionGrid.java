/*
 * Answers whether a block blocks sight, reading the bound world once per position and keeping the
 * answer in an open-addressed table of packed positions with linear probing. bind sets the world
 * and its height range, then empties the cache. isOccluding uses find to locate either the stored
 * entry or the free slot where probing stopped; on a miss it reads the world and stores the result
 * with put, which doubles the table when it gets too full. clearCache leaves the arrays allocated
 * but empties every slot, so later calls read the world again. No method synchronises, so one
 * instance serves one thread at a time.
 */
package px86.phantom.trace;

import java.util.Arrays;

import org.bukkit.World;

/**
 * A loaded-world reader that caches opacity answers until the cache is cleared. The first answer
 * for a voxel is kept in a small open-addressed table of packed keys.
 */
public final class WorldOcclusionGrid implements OcclusionGrid {
    /**
     * The states array alone decides whether a slot is in use; keys left in EMPTY slots are stale
     * and ignored.
     */
    private static final byte EMPTY = 0;
    private static final byte OPEN = 1;
    private static final byte SOLID = 2;

    private World world;
    /**
     * Range used until a world is bound; bind replaces it with the world's build height.
     */
    private int minY = -64;
    private int maxY = 319;
    private long[] keys = new long[256];
    private byte[] states = new byte[256];
    private int mask = 255;
    private int size;

    public WorldOcclusionGrid() {}

    public WorldOcclusionGrid(World world) {
        bind(world);
    }

    public WorldOcclusionGrid bind(World world) {
        this.world = world;
        if (world != null) {
            minY = world.getMinHeight();
            maxY = world.getMaxHeight() - 1;
        }
        clearCache();
        return this;
    }

    /** Keeps the table ready for reuse while making the next scan read the world again. */
    public void clearCache() {
        // When nothing is stored, every state is already EMPTY, so the fill is skipped.
        if (size == 0) return;
        Arrays.fill(states, EMPTY);
        size = 0;
    }

    @Override
    public boolean isOccluding(int x, int y, int z) {
        // Heights outside the build range count as transparent and are never cached.
        if (y < minY || y > maxY) return false;
        long packed = BlockPosPack.pack(x, y, z);
        int slot = find(packed);
        byte state = states[slot];
        if (state != EMPTY) return state == SOLID;

        // On a miss, slot is the EMPTY slot where probing stopped; put reuses it unless the table
        // grows.
        boolean occluding = queryWorld(x, y, z);
        put(slot, packed, occluding ? SOLID : OPEN);
        return occluding;
    }

    @Override
    public boolean isLoaded(int x, int y, int z) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds negatives
        // down, so block -1 lies in chunk -1.
        return y >= minY && y <= maxY && world != null && world.isChunkLoaded(x >> 4, z >> 4);
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    /** Number of cached voxels. */
    int cacheSize() {
        return size;
    }

    private boolean queryWorld(int x, int y, int z) {
        // With no world or an unloaded chunk the voxel counts as occluding, and isOccluding caches
        // that answer until clearCache or bind.
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) return true;
        return OreCatalog.occludes(world.getBlockAt(x, y, z).getType());
    }

    /**
     * Probing ends because put keeps the table below 65% full, so an EMPTY slot always exists.
     */
    private int find(long key) {
        int slot = mix(key) & mask;
        while (states[slot] != EMPTY) {
            if (keys[slot] == key) return slot;
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void put(int slot, long key, byte state) {
        // With 256 slots, the insert that would make 167 entries (167 > 166.4) doubles the table
        // to 512 first; the old slot index is then stale under the new mask, so the slot is
        // searched again.
        if (size + 1 > keys.length * 0.65f) {
            resize();
            slot = find(key);
        }
        // Only filling an EMPTY slot adds an entry; overwriting a used slot keeps the count.
        if (states[slot] == EMPTY) size++;
        keys[slot] = key;
        states[slot] = state;
    }

    private void resize() {
        long[] oldKeys = keys;
        byte[] oldStates = states;
        keys = new long[oldKeys.length << 1];
        states = new byte[keys.length];
        mask = keys.length - 1;
        size = 0;

        // Stored keys are unique, so each occupied entry is placed in the first free slot without
        // comparing keys.
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] == EMPTY) continue;
            int slot = mix(oldKeys[i]) & mask;
            while (states[slot] != EMPTY) slot = (slot + 1) & mask;
            keys[slot] = oldKeys[i];
            states[slot] = oldStates[i];
            size++;
        }
    }

    /**
     * Spreads the high bits of the key into the low bits that the mask keeps.
     */
    private static int mix(long value) {
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        return (int) (value ^ (value >>> 33));
    }
}
