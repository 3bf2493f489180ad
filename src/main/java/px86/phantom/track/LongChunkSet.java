/*
 * A set of long keys using linear probing with tombstones. Each slot has a state of EMPTY, USED or
 * DELETED; size counts live keys, while usedSlots counts every slot that is not EMPTY, which is
 * what triggers growth. Lookups stop only at an EMPTY slot, so a slot marked DELETED keeps later
 * keys in the same chain reachable. Every public method except copyFrom is synchronized on the
 * set; copyFrom takes a snapshot of the other set first and only then locks this one. The bulk
 * removals return or count what they removed, and once the set is empty they reset every slot to
 * EMPTY.
 */
package px86.phantom.track;

import java.util.Arrays;

/**
 * Primitive open-addressed set for packed chunk keys that supports removal.
 */
public final class LongChunkSet {
    private static final byte EMPTY = 0;
    private static final byte USED = 1;
    private static final byte DELETED = 2;
    private static final long[] EMPTY_KEYS = new long[0];

    /**
     * Capacity stays a power of two so that masking with capacity - 1 picks the slot.
     */
    private long[] keys = new long[16];
    private byte[] states = new byte[16];
    private int mask = 15;
    private int size;
    private int usedSlots;

    public synchronized boolean add(long key) {
        // Growth counts tombstones too, which keeps an EMPTY slot available so every probe ends:
        // 16 slots grow at the 11th occupied slot (11 > 10.4), and the rehash drops the
        // tombstones.
        if (usedSlots + 1 > keys.length * 0.65f) {
            resize();
        }
        int i = mix(key) & mask;
        // The first tombstone is remembered for reuse, but probing continues to an EMPTY slot to
        // make sure the key is not already further along the chain.
        int firstTombstone = -1;
        while (true) {
            byte state = states[i];
            if (state == EMPTY) {
                int target = firstTombstone >= 0 ? firstTombstone : i;
                keys[target] = key;
                // A reused tombstone was already counted in usedSlots, so only a fresh EMPTY slot
                // raises it.
                if (states[target] == EMPTY) usedSlots++;
                states[target] = USED;
                size++;
                return true;
            }
            if (state == USED && keys[i] == key) return false;
            if (state == DELETED && firstTombstone < 0) firstTombstone = i;
            i = (i + 1) & mask;
        }
    }

    public synchronized boolean contains(long key) {
        int i = mix(key) & mask;
        while (true) {
            byte state = states[i];
            // Reaching EMPTY proves the key is absent; DELETED slots are passed over.
            if (state == EMPTY) return false;
            if (state == USED && keys[i] == key) return true;
            i = (i + 1) & mask;
        }
    }

    public synchronized boolean remove(long key) {
        int i = mix(key) & mask;
        while (true) {
            byte state = states[i];
            if (state == EMPTY) return false;
            if (state == USED && keys[i] == key) {
                // Marking the slot DELETED rather than EMPTY keeps keys further along the chain
                // reachable; usedSlots stays the same.
                states[i] = DELETED;
                size--;
                return true;
            }
            i = (i + 1) & mask;
        }
    }

    public synchronized void clear() {
        // Capacity is kept; only the slot states are reset.
        Arrays.fill(states, EMPTY);
        size = 0;
        usedSlots = 0;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized long[] toArray() {
        // Every empty result shares one zero-length array.
        if (size == 0) return EMPTY_KEYS;
        long[] result = new long[size];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == USED) result[n++] = keys[i];
        }
        return result;
    }

    /** Replaces this set's contents with a snapshot of another set. */
    public void copyFrom(LongChunkSet other) {
        // Copying a set into itself would leave it unchanged, so it returns at once.
        if (other == this) return;
        // The snapshot is taken under the other set's lock, which is released before this set is
        // locked, so the two locks are never held together and the other set may change
        // afterwards.
        long[] snapshot = other.toArray();
        synchronized (this) {
            clear();
            // add takes the same monitor again, which Java allows within one thread.
            for (long key : snapshot) add(key);
        }
    }

    /**
     * Atomically removes entries absent from the first {@code keepCount} keys of {@code keep}.
     * @return the removed keys
     */
    public synchronized long[] removeNotIn(long[] keep, int keepCount) {
        if (size == 0) return EMPTY_KEYS;
        int count = 0;
        // The first pass counts the keys to remove so the result array has exact size; because the
        // lock is held throughout, the second pass finds the same keys.
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == USED && !contains(keep, keepCount, keys[i])) count++;
        }
        if (count == 0) return EMPTY_KEYS;
        long[] removed = new long[count];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == USED && !contains(keep, keepCount, keys[i])) {
                removed[n++] = keys[i];
                states[i] = DELETED;
                size--;
            }
        }
        // When no key remains, all tombstones are dropped so later probes end quickly.
        if (size == 0) {
            Arrays.fill(states, EMPTY);
            usedSlots = 0;
        }
        return removed;
    }

    /** Atomically removes entries absent from another set; a null set removes every entry. */
    public synchronized int removeNotIn(LongChunkSet other) {
        if (size == 0) return 0;
        int removed = 0;
        for (int i = 0; i < keys.length; i++) {
            // other.contains locks the other set while this set's lock is held.
            if (states[i] == USED && (other == null || !other.contains(keys[i]))) {
                states[i] = DELETED;
                size--;
                removed++;
            }
        }
        if (size == 0) {
            Arrays.fill(states, EMPTY);
            usedSlots = 0;
        }
        return removed;
    }

    /**
     * Atomically removes every entry except the given key.
     * @return the removed keys
     */
    public synchronized long[] removeNotEqual(long key) {
        if (size == 0) return EMPTY_KEYS;
        // The key, if present, stays, so 5 keys including it give 4 to remove.
        int count = contains(key) ? size - 1 : size;
        if (count <= 0) return EMPTY_KEYS;
        long[] removed = new long[count];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == USED && keys[i] != key) {
                removed[n++] = keys[i];
                states[i] = DELETED;
                size--;
            }
        }
        if (size == 0) {
            Arrays.fill(states, EMPTY);
            usedSlots = 0;
        }
        return removed;
    }

    /**
     * Only USED slots are rehashed, so tombstones are dropped and usedSlots equals size
     * afterwards.
     */
    private void resize() {
        long[] oldKeys = keys;
        byte[] oldStates = states;
        keys = new long[oldKeys.length << 1];
        states = new byte[keys.length];
        mask = keys.length - 1;
        usedSlots = 0;

        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] != USED) continue;
            int slot = mix(oldKeys[i]) & mask;
            while (states[slot] == USED) slot = (slot + 1) & mask;
            keys[slot] = oldKeys[i];
            states[slot] = USED;
            usedSlots++;
        }
    }

    /**
     * A null array counts as empty, and the count is capped at the array length; a count of zero
     * or less matches nothing.
     */
    private static boolean contains(long[] keys, int count, long key) {
        if (keys == null) return false;
        int n = Math.min(count, keys.length);
        for (int i = 0; i < n; i++) {
            if (keys[i] == key) return true;
        }
        return false;
    }

    /**
     * Mixes the key's bits, then folds the high half into the low half so the masked slot index
     * depends on the whole key.
     */
    private static int mix(long value) {
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) value ^ (int) (value >>> 32);
    }
}
