/*
 * A set of int entity ids in an open-addressing table with linear probing, a power-of-two size and
 * tombstones for deletions, with each non-private method synchronized on the instance. add reuses
 * the first tombstone it passed, but only after reaching an EMPTY slot proves the id is absent;
 * contains and remove stop at the first EMPTY slot.
 */
package px86.phantom.wire;

final class HiddenEntitySet {

    private static final byte EMPTY = 0;
    private static final byte USED = 1;
    private static final byte DELETED = 2;

    private int[] keys;
    private byte[] states;
    private int mask;
    private int size;
    /**
     * Counts live ids plus tombstones, while size counts only live ids.
     */
    private int usedSlots;

    HiddenEntitySet() {
        keys = new int[16];
        states = new byte[16];
        mask = keys.length - 1;
    }

    synchronized boolean add(int entityId) {
        // usedSlots also counts tombstones, keeping an EMPTY slot for probes to stop at. With 16
        // slots the limit is 10.4, so the table is rebuilt once 10 slots are taken.
        if (usedSlots + 1 > keys.length * 0.65F) {
            resize();
        }
        // mask is the table length minus one, so the AND keeps the index in range, and mix spreads
        // the bits so that consecutive ids do not land in adjacent slots.
        int index = mix(entityId) & mask;
        int firstDeleted = -1;
        while (true) {
            byte state = states[index];
            if (state == EMPTY) {
                int target = firstDeleted >= 0 ? firstDeleted : index;
                keys[target] = entityId;
                if (states[target] == EMPTY) {
                    usedSlots++;
                }
                states[target] = USED;
                size++;
                return true;
            }
            if (state == USED && keys[index] == entityId) return false;
            if (state == DELETED && firstDeleted < 0) {
                firstDeleted = index;
            }
            index = (index + 1) & mask;
        }
    }

    synchronized boolean contains(int entityId) {
        int index = mix(entityId) & mask;
        while (true) {
            byte state = states[index];
            if (state == EMPTY) return false;
            if (state == USED && keys[index] == entityId) return true;
            index = (index + 1) & mask;
        }
    }

    synchronized boolean remove(int entityId) {
        int index = mix(entityId) & mask;
        while (true) {
            byte state = states[index];
            if (state == EMPTY) return false;
            if (state == USED && keys[index] == entityId) {
                // The slot becomes a tombstone rather than EMPTY, so probes for ids stored further
                // along do not stop early.
                states[index] = DELETED;
                size--;
                return true;
            }
            index = (index + 1) & mask;
        }
    }

    synchronized boolean isEmpty() {
        return size == 0;
    }

    /**
     * Example: a table of 16 slots with 3 live ids stays at 16 because 3 is below 4, while 4 live
     * ids double it to 32.
     */
    private void resize() {
        int[] oldKeys = keys;
        byte[] oldStates = states;
        // The table doubles only when live ids fill a quarter of it; otherwise it is rebuilt at
        // the same size, which only drops the tombstones.
        keys = new int[size >= oldKeys.length >> 2 ? oldKeys.length << 1 : oldKeys.length];
        states = new byte[keys.length];
        mask = keys.length - 1;
        usedSlots = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] != USED) continue;
            int index = mix(oldKeys[i]) & mask;
            while (states[index] == USED) {
                index = (index + 1) & mask;
            }
            keys[index] = oldKeys[i];
            states[index] = USED;
            usedSlots++;
        }
    }

    private static int mix(int value) {
        int hash = (value ^ (value >>> 16)) * 0x7FEB352D;
        hash = (hash ^ (hash >>> 15)) * 0x846CA68B;
        return hash ^ (hash >>> 16);
    }
}
