package px86.phantom.wire;

/**
 * Open-addressing map from entity id to Y, using linear probing and DELETED tombstones. A FIFO of
 * insertion order lets prune cap it near MAX_ENTRIES. Public methods lock on the instance.
 */
final class EntityYStore {

    private static final byte EMPTY = 0;
    private static final byte USED = 1;
    private static final byte DELETED = 2;

    private static final int MAX_ENTRIES = 2048;

    private int[] keys;
    private double[] values;
    private byte[] states;
    private int mask;
    private int size;
    private int usedSlots;

    private int[] order;
    private int orderHead;
    private int orderSize;

    EntityYStore() {
        keys = new int[32];
        values = new double[32];
        states = new byte[32];
        mask = keys.length - 1;
        order = new int[256];
    }

    synchronized boolean put(int entityId, double y, HiddenEntitySet hiddenEntities) {
        // usedSlots also counts tombstones, so a probe always reaches an EMPTY slot and every loop
        // ends. With 32 slots the limit is 20.8, so the table is rebuilt once 20 slots are taken.
        if (usedSlots + 1 > keys.length * 0.65F) {
            resize();
        }
        int index = mix(entityId) & mask;
        int firstDeleted = -1;
        while (true) {
            byte state = states[index];
            if (state == EMPTY) {
                // A tombstone is reused only after reaching EMPTY proves the id is not stored
                // further along. A reused slot is already counted in usedSlots.
                int target = firstDeleted >= 0 ? firstDeleted : index;
                keys[target] = entityId;
                values[target] = y;
                if (states[target] == EMPTY) {
                    usedSlots++;
                }
                states[target] = USED;
                size++;
                offerOrder(entityId);
                prune(hiddenEntities);
                return true;
            }
            // Updating an existing id returns false and does not requeue it, so it keeps the
            // eviction place of its first insert.
            if (state == USED && keys[index] == entityId) {
                values[index] = y;
                return false;
            }
            if (state == DELETED && firstDeleted < 0) {
                firstDeleted = index;
            }
            index = (index + 1) & mask;
        }
    }

    synchronized double get(int entityId) {
        int index = mix(entityId) & mask;
        while (true) {
            byte state = states[index];
            // NaN marks absence, so callers must test with Double.isNaN.
            if (state == EMPTY) return Double.NaN;
            if (state == USED && keys[index] == entityId) return values[index];
            index = (index + 1) & mask;
        }
    }

    synchronized void remove(int entityId) {
        int index = mix(entityId) & mask;
        while (true) {
            byte state = states[index];
            if (state == EMPTY) return;
            if (state == USED && keys[index] == entityId) {
                states[index] = DELETED;
                size--;
                dropOrder(entityId);
                return;
            }
            index = (index + 1) & mask;
        }
    }

    synchronized int[] keysAbove(double minExclusive) {
        if (size == 0) return new int[0];
        int[] entityIds = new int[size];
        int count = 0;
        for (int i = 0; i < keys.length; i++) {
            // NaN values never compare greater, so they are never returned.
            if (states[i] == USED && values[i] > minExclusive) {
                entityIds[count++] = keys[i];
            }
        }
        if (count == entityIds.length) return entityIds;
        int[] trimmed = new int[count];
        System.arraycopy(entityIds, 0, trimmed, 0, count);
        return trimmed;
    }

    private void offerOrder(int entityId) {
        if (orderSize == order.length) {
            int[] grownQueue = new int[order.length << 1];
            for (int i = 0; i < orderSize; i++) {
                grownQueue[i] = order[(orderHead + i) % order.length];
            }
            order = grownQueue;
            orderHead = 0;
        }
        int tail = (orderHead + orderSize) % order.length;
        order[tail] = entityId;
        orderSize++;
    }

    /**
     * Takes a removed id out of the queue, so the queue holds only stored ids. The gap is closed
     * from the head side, so the head itself leaves at once.
     */
    private void dropOrder(int entityId) {
        for (int i = 0; i < orderSize; i++) {
            if (order[(orderHead + i) % order.length] != entityId) continue;
            for (int j = i; j > 0; j--) {
                order[(orderHead + j) % order.length] = order[(orderHead + j - 1) % order.length];
            }
            orderHead = (orderHead + 1) % order.length;
            orderSize--;
            return;
        }
    }

    private void prune(HiddenEntitySet hiddenEntities) {
        int scanCount = orderSize;
        // scanCount limits this to one pass over the queue. If every queued id is hidden, the loop
        // ends with size still above MAX_ENTRIES. Hidden ids go back to the tail.
        while (size > MAX_ENTRIES && scanCount-- > 0 && orderSize > 0) {
            int candidate = order[orderHead];
            if (hiddenEntities != null && hiddenEntities.contains(candidate)) {
                orderHead = (orderHead + 1) % order.length;
                orderSize--;
                offerOrder(candidate);
                continue;
            }
            // remove takes the candidate off the head of the queue.
            remove(candidate);
        }
    }

    private void resize() {
        int[] oldKeys = keys;
        double[] oldValues = values;
        byte[] oldStates = states;
        // The table doubles only when live ids fill a quarter of it; otherwise it is rebuilt at
        // the same size, which only drops the tombstones.
        keys = new int[size >= oldKeys.length >> 2 ? oldKeys.length << 1 : oldKeys.length];
        values = new double[keys.length];
        states = new byte[keys.length];
        mask = keys.length - 1;
        // Tombstones are not copied, so after the rebuild usedSlots equals size.
        usedSlots = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] != USED) continue;
            int index = mix(oldKeys[i]) & mask;
            while (states[index] == USED) {
                index = (index + 1) & mask;
            }
            keys[index] = oldKeys[i];
            values[index] = oldValues[i];
            states[index] = USED;
            usedSlots++;
        }
    }

    private static int mix(int value) {
        // Spreads high bits into the low bits kept by the mask, so nearby ids don't cluster in one
        // probe run.
        int hash = (value ^ (value >>> 16)) * 0x7FEB352D;
        hash = (hash ^ (hash >>> 15)) * 0x846CA68B;
        return hash ^ (hash >>> 16);
    }
}
