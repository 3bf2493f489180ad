package px86.phantom.trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracked ore sites per player, grouped by chunk, with a dirty flag per player
 * that is set whenever that player's tracked chunks change.
 */
public final class HiddenOreBook {
    /**
     * Outer key is the player, inner key is the chunk key; a player entry is dropped once its last
     * chunk is cleared.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, ChunkOres>> players = new ConcurrentHashMap<>();
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    public void replaceChunk(UUID playerId, long chunkKey, Collection<OreSite> sites) {
        if (playerId == null) return;
        // A null or empty site list is treated as a clear rather than stored as an empty chunk
        // entry.
        if (sites == null || sites.isEmpty()) {
            clearChunk(playerId, chunkKey);
            return;
        }
        // Replaces any earlier sites for this chunk wholesale; the list is copied, so later
        // changes by the caller do not reach the book. The put runs while the player's entry is
        // locked, so clearChunk cannot drop the map in between.
        players.compute(playerId, (k, chunks) -> {
            ConcurrentHashMap<Long, ChunkOres> target = chunks != null ? chunks : new ConcurrentHashMap<>();
            target.put(chunkKey, new ChunkOres(chunkKey, List.copyOf(sites)));
            return target;
        });
        dirty.add(playerId);
    }

    public void clearChunk(UUID playerId, long chunkKey) {
        if (playerId == null) return;
        ConcurrentHashMap<Long, ChunkOres> player = players.get(playerId);
        if (player == null) return;
        player.remove(chunkKey);
        // The player is dropped only if the map is still empty while the entry is locked, so a
        // chunk that replaceChunk adds concurrently is kept.
        if (player.isEmpty()) players.computeIfPresent(playerId, (k, chunks) -> chunks.isEmpty() ? null : chunks);
        // Marks the player dirty even when this chunk was not tracked, as long as the player had
        // an entry.
        dirty.add(playerId);
    }

    public void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        players.remove(playerId);
        // The dirty mark goes too, so takeDirty returns false for this player until something new
        // is tracked.
        dirty.remove(playerId);
    }

    public void clearAll() {
        players.clear();
        dirty.clear();
    }

    /** Returns true if the player was marked dirty, and clears the mark. */
    public boolean takeDirty(UUID playerId) {
        return playerId != null && dirty.remove(playerId);
    }

    /**
     * Unlike the mutators, a null player id is not screened here, and ConcurrentHashMap.get throws
     * NullPointerException for it.
     */
    public ChunkOres chunk(UUID playerId, long chunkKey) {
        ConcurrentHashMap<Long, ChunkOres> player = players.get(playerId);
        return player == null ? null : player.get(chunkKey);
    }

    public Collection<ChunkOres> chunks(UUID playerId) {
        ConcurrentHashMap<Long, ChunkOres> player = players.get(playerId);
        // Returns a live view of the player's chunks, not a copy; an unknown player gets an empty
        // immutable list.
        return player == null ? List.of() : player.values();
    }

    public OreSite find(UUID playerId, int x, int y, int z) {
        // The chunk is chosen from x and z only; y selects the site within it.
        ChunkOres chunk = chunk(playerId, BlockPosPack.chunkKeyOfBlock(x, z));
        return chunk == null ? null : chunk.find(x, y, z);
    }

    public boolean isTracked(UUID playerId, int x, int y, int z) {
        return find(playerId, x, y, z) != null;
    }

    public boolean isClientVisible(UUID playerId, int x, int y, int z) {
        OreSite site = find(playerId, x, y, z);
        return site != null && !site.hidden;
    }

    public boolean isClientHidden(UUID playerId, int x, int y, int z) {
        OreSite site = find(playerId, x, y, z);
        return site != null && site.hidden;
    }

    public void markVisible(UUID playerId, int x, int y, int z) {
        OreSite site = find(playerId, x, y, z);
        // Flips the flag in place on the shared site; nothing is marked dirty.
        if (site != null) site.hidden = false;
    }

    public void markHidden(UUID playerId, int x, int y, int z) {
        OreSite site = find(playerId, x, y, z);
        if (site != null) site.hidden = true;
    }

    public void forget(UUID playerId, int x, int y, int z) {
        ChunkOres chunk = chunk(playerId, BlockPosPack.chunkKeyOfBlock(x, z));
        // Removing the last site leaves an empty ChunkOres in the book and does not mark the
        // player dirty.
        if (chunk != null) chunk.remove(x, y, z);
    }

    public int trackedCount(UUID playerId) {
        int count = 0;
        for (ChunkOres chunk : chunks(playerId)) count += chunk.size();
        return count;
    }

    /** Tracked sites of one chunk, keyed by packed block position. */
    public static final class ChunkOres {
        private final long chunkKey;
        private final ConcurrentHashMap<Long, OreSite> sites = new ConcurrentHashMap<>();

        ChunkOres(long chunkKey, List<OreSite> values) {
            this.chunkKey = chunkKey;
            // Null entries are skipped; if two sites share a packed position, the later one wins.
            for (OreSite site : values) if (site != null) sites.put(site.packed(), site);
        }

        public long chunkKey() { return chunkKey; }
        public int size() { return sites.size(); }
        public boolean isEmpty() { return sites.isEmpty(); }
        public Collection<OreSite> sites() { return sites.values(); }
        public List<OreSite> snapshot() { return new ArrayList<>(sites.values()); }
        public OreSite find(int x, int y, int z) { return sites.get(BlockPosPack.pack(x, y, z)); }
        public void remove(int x, int y, int z) { sites.remove(BlockPosPack.pack(x, y, z)); }
    }
}
