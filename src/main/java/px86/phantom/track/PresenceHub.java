/*
 * Tracks each online player's block position and masking state, and decides which chunks under the
 * hidden depth are revealed to that client. Join, move and teleport events, plus a repeating
 * timer, go through snapshotTo. It shifts the last position into the previous fields and refreshes
 * the depth and bypass values. updateVisibleChunks then opens a single chunk, no chunks, or the
 * chunks LineOfSight reports open, and sends changed chunks through ChunkPush. Two concurrent maps
 * keyed by player UUID hold the ClientProbe state and the Player handle. When remembering is on,
 * visited chunks are loaded from and queued to the plugin's visited chunk store.
 */
package px86.phantom.track;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

import px86.phantom.Phantom;
import px86.phantom.access.TerrainVisibilityEvent;
import px86.phantom.conf.Options;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;

public final class PresenceHub implements Listener {
    /**
     * A cached straight-down path result is reused while the player stays in the same column and
     * within fewer than this many blocks of the Y where it was measured.
     */
    private static final int VERTICAL_PATH_RECHECK_BLOCKS = 8;
    /**
     * Squared-distance threshold for shouldRunCaveScan; because positions are integer block
     * coordinates, a value of 1 means any change of one block on any axis triggers a new scan.
     */
    private static final int CAVE_SCAN_MOVEMENT_BLOCKS = 1;
    public static final int STICKY_BAND = 4;

    private final Phantom plugin;
    /**
     * Entries are created lazily by state(...), replaced with a fresh probe on join, and dropped
     * on quit or stop.
     */
    private final Map<UUID, ClientProbe> states = new ConcurrentHashMap<>();
    /**
     * Filled on start and join and emptied on quit; the refresh timer and reloadVisitedMemory
     * iterate this map, not the server's player list.
     */
    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    /**
     * Kept so stop can cancel the timer before start schedules a new one.
     */
    private Sched.Cancellable permissionRefreshTask;

    public PresenceHub(Phantom plugin) {
        this.plugin = plugin;
        // Starting from the constructor means players already online when the listener is created
        // are registered without waiting for join events.
        start();
    }

    public void start() {
        // Calling stop first means a repeated start never leaves two timers running and always
        // begins from empty maps.
        stop();
        for (Player player : Bukkit.getOnlinePlayers()) {
            onlinePlayers.put(player.getUniqueId(), player);
            states.putIfAbsent(player.getUniqueId(), new ClientProbe());
            // On Folia the player's location is read on its entity scheduler, so snapshot is
            // deferred there; otherwise it runs inline.
            if (Sched.isFolia()) {
                Sched.runEntityTask(plugin, player, () -> snapshot(player));
            } else {
                snapshot(player);
            }
        }
        // After a 1-tick delay and then every 40 ticks, re-reads mask depth, clear depth and
        // bypass permission for each tracked player, so changes apply even if nobody moves; the
        // pass is skipped while options are missing, the plugin is not armed, or masking is
        // disabled.
        permissionRefreshTask = Sched.runTaskTimer(plugin, () -> {
            Options options = plugin.options();
            if (options == null || !plugin.isArmed() || !options.enabled()) return;
            for (Player player : onlinePlayers.values()) {
                Runnable task = () -> {
                    if (!player.isOnline()) return;
                    ClientProbe state = state(player);
                    // A player in a world the filter rejects loses open-chunk and cached check
                    // state instead of being refreshed.
                    if (!allowsWorld(player.getWorld(), options)) {
                        clearRevealState(state);
                        return;
                    }
                    refreshVolatileState(player, state, options);
                };
                if (Sched.isFolia()) Sched.runEntityTask(plugin, player, task);
                else task.run();
            }
        }, 1L, 40L);
    }

    public void stop() {
        if (permissionRefreshTask != null) {
            permissionRefreshTask.cancel();
            permissionRefreshTask = null;
        }
        onlinePlayers.clear();
        states.clear();
    }

    public ClientProbe state(Player player) {
        // computeIfAbsent guarantees a probe; a lookup after quit creates a new entry that stays
        // until the next join, quit or stop.
        return states.computeIfAbsent(player.getUniqueId(), ignored -> new ClientProbe());
    }

    public ClientProbe state(UUID id) {
        return states.computeIfAbsent(id, ignored -> new ClientProbe());
    }

    public Iterable<Map.Entry<UUID, Player>> onlinePlayers() {
        // Returns the map's live entry view, so callers see players added or removed while they
        // iterate.
        return onlinePlayers.entrySet();
    }

    public Player onlinePlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    /**
     * Records the current location, then computes visible chunks with neither descent nor forced
     * scan, but only when masking applies to this world.
     */
    private void snapshot(Player player) {
        Location location = player.getLocation();
        snapshotTo(player, location);
        Options options = plugin.options();
        World world = location.getWorld();
        if (options == null || !plugin.isArmed() || !options.enabled() || !allowsWorld(world, options)) return;
        ClientProbe state = state(player);
        updateVisibleChunks(player, state, options, location, false, false);
    }

    /**
     * wasHidden is taken before any field is overwritten, so the event compares the old cached
     * hide decision with the one after the new position and depths are stored.
     */
    private void snapshotTo(Player player, Location location) {
        ClientProbe state = state(player);
        Options options = plugin.options();
        boolean wasHidden = options != null && shouldHideForCachedState(plugin, player, state, options);
        World world = location.getWorld();
        // A location without a world clears reveal state and returns before the position fields
        // are touched, so the last and previous fields keep their old values.
        if (world == null) {
            clearRevealState(state);
            return;
        }
        // Must run before lastWorldId is overwritten, because it compares the new world UID
        // against the stored one to decide whether the per-world chunk sets are cleared.
        ensureWorldCache(player, state, world);
        state.previousWorld = state.lastWorld;
        state.previousWorldId = state.lastWorldId;
        state.previousChunkX = state.lastChunkX;
        state.previousChunkZ = state.lastChunkZ;
        state.previousBlockY = state.lastBlockY;
        state.lastWorld = world.getName();
        state.lastWorldId = world.getUID();
        state.lastBlockX = location.getBlockX();
        state.lastBlockY = location.getBlockY();
        state.lastBlockZ = location.getBlockZ();
        // An arithmetic shift is floor division by 16, so block -1 maps to chunk -1 and block 31
        // to chunk 1.
        state.lastChunkX = state.lastBlockX >> 4;
        state.lastChunkZ = state.lastBlockZ >> 4;
        if (options == null || !options.enabled() || !allowsWorld(world, options)) {
            clearRevealState(state);
        } else {
            refreshVolatileState(player, state, options);
        }
        // With no options no event fires; wasHidden was also false in that case, since it needs
        // options to be computed.
        if (options == null) return;
        boolean shouldHide = shouldHideForCachedState(plugin, player, state, options);
        if (wasHidden != shouldHide) {
            // An exception thrown while dispatching the event is logged and swallowed so position
            // tracking still completes.
            try {
                Bukkit.getPluginManager().callEvent(new TerrainVisibilityEvent(player, shouldHide));
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Failed to fire TerrainVisibilityEvent", t);
            }
        }
    }

    /**
     * Integer.MAX_VALUE in appliedMaskY or appliedClearY means no per-player depth is set, and
     * updateVisibleChunks then falls back to the configured depth.
     */
    private void refreshVolatileState(Player player, ClientProbe state, Options options) {
        int previousMaskY = state.appliedMaskY;
        int nextMaskY = plugin.getApi().maskDepthFor(player);
        state.appliedMaskY = nextMaskY;
        state.appliedClearY = plugin.getApi().clearDepthFor(player);
        // Bypass counts only when the configuration allows it and the player has the
        // phantom.bypass permission.
        state.bypass = options.bypassAllowed() && player.hasPermission("phantom.bypass");
        // When the mask depth is lowered, entities above the new hide level are revealed again.
        if (previousMaskY != Integer.MAX_VALUE && previousMaskY > nextMaskY
                && plugin.getChunkWireFilter() != null) {
            // Skipped while the previous value is still the MAX_VALUE sentinel and when the depth
            // rises; for example a change from 0 to -16 triggers this call, while -16 to 0 does
            // not.
            plugin.getChunkWireFilter().revealEntitiesAboveHideLevel(player, nextMaskY);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A join always replaces the probe, discarding any entry left by a lookup made while the
        // player was offline.
        states.put(player.getUniqueId(), new ClientProbe());
        onlinePlayers.put(player.getUniqueId(), player);
        snapshot(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // Only moves that cross into another block or world go on; sub-block steps and turning the
        // head return here, and MONITOR with ignoreCancelled means only moves that went through
        // are seen.
        if (to == null || !hasChangedBlock(event.getFrom(), to)) return;
        Player player = event.getPlayer();
        Options options = plugin.options();
        // snapshotTo runs before the options check so position history stays current even while
        // masking is off.
        snapshotTo(player, to);
        ClientProbe state = state(player);
        World world = to.getWorld();
        if (options == null || !plugin.isArmed() || !options.enabled() || !allowsWorld(world, options)) {
            clearRevealState(state);
            return;
        }
        // Descent is true only when the target Y is below the source Y, which lets
        // updateVisibleChunks try the straight-down air column.
        updateVisibleChunks(player, state, options, to,
                to.getY() < event.getFrom().getY(), false);
    }

    /**
     * Re-evaluates visibility from the player's current location and forces a ray scan even if the
     * player has not moved since the last one.
     */
    public void refreshCaveVisibility(Player player) {
        if (player == null || !player.isOnline()) return;
        Options options = plugin.options();
        Location location = player.getLocation();
        snapshotTo(player, location);
        ClientProbe state = state(player);
        World world = location.getWorld();
        if (options == null || !plugin.isArmed() || !options.enabled() || !allowsWorld(world, options)) {
            clearRevealState(state);
            return;
        }
        updateVisibleChunks(player, state, options, location, false, true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null) return;
        Player player = event.getPlayer();
        ClientProbe state = state(player);
        // Cached vertical-path and cave-scan results are cleared before the snapshot, so a
        // destination with the same column coordinates cannot reuse a result measured before the
        // teleport.
        resetVisibilityChecks(state);
        snapshotTo(player, to);
        Options options = plugin.options();
        if (options == null || !plugin.isArmed() || !options.enabled() || !allowsWorld(to.getWorld(), options)) {
            clearRevealState(state);
            return;
        }
        updateVisibleChunks(player, state, options, to, false, false);
    }

    /**
     * Three outcomes: hidden by depth while descending over an open air column opens only the
     * player's chunk; hidden otherwise passes no open chunks, so with rehiding every open chunk
     * closes; visible casts rays within the reveal radius, unless the movement-optimised check
     * finds no relevant move since the last scan.
     */
    private void updateVisibleChunks(Player player, ClientProbe state, Options options, Location location,
                                     boolean descending, boolean forceScan) {
        World world = location.getWorld();
        if (world == null) return;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // A per-player applied depth overrides the configured one; MAX_VALUE marks it as unset.
        int maskY = state.appliedMaskY != Integer.MAX_VALUE ? state.appliedMaskY : options.maskY();
        int clearY = state.appliedClearY != Integer.MAX_VALUE ? state.appliedClearY : options.clearY();
        boolean visible = !hideByDepth(state, clearY);
        boolean verticalOpen = descending && !visible && verticalPathOpen(state, world, x, y, z, maskY);
        // The player's own chunk key is passed down so refreshChunk can push that chunk on the
        // priority path.
        long playerChunk = chunkKey(x >> 4, z >> 4);
        if (verticalOpen) {
            applySingleVisibleChunk(player, state, playerChunk, playerChunk, options.rehideChunks(), options.rememberVisited());
            return;
        }
        if (!visible) {
            applyVisibleChunks(player, state, null, playerChunk, options.rehideChunks(), options.rememberVisited());
            return;
        }
        // forceScan, set only by refreshCaveVisibility, skips the movement check.
        if (!forceScan && options.movementOptimized()
                && !shouldRunCaveScan(state, world, x, y, z, maskY)) return;
        long[] open = LineOfSight.openChunkKeys(
                world,
                x, y, z,
                revealRadiusChunks(player, options),
                options.rayCount(),
                state.caveScanStatus
        );
        // Copies the retry flag out of the status object the scan has just filled in.
        state.caveScanNeedsRetry = state.caveScanStatus.needsRetry();
        // Recorded after scanning so later moves are measured against the position of this scan.
        rememberCaveScan(state, world, x, y, z, maskY);
        applyVisibleChunks(player, state, open, playerChunk, options.rehideChunks(), options.rememberVisited());
    }

    /**
     * Uses the continuous-resync radius when that mode is on, otherwise the larger of view and
     * simulation distance plus the extra radius, then caps it at the maximum and floors it at 1;
     * for view 10, simulation 8, extra 2 and max 16 the result is 12.
     */
    public static int revealRadiusChunks(Player player, Options options) {
        Server server = player.getServer();
        int liveDistance = Math.max(server.getViewDistance(), server.getSimulationDistance());
        return Math.max(1, Math.min(options.continuousResync() ? options.continuousResyncRadius()
                : liveDistance + options.extraChunkRadius(), options.maxChunkRadius()));
    }

    private boolean verticalPathOpen(ClientProbe state, World world, int x, int y, int z, int maskY) {
        // At or below the hidden depth or world floor there is nothing to descend into, so a
        // closed result is cached for this spot.
        if (y <= Math.max(maskY, world.getMinHeight())) {
            rememberVerticalPath(state, world, x, y, z, maskY, false);
            return false;
        }
        // The cache hits only for the same world name, mask depth and exact column; for a check
        // measured at y 70 the result is reused from y 63 to 77.
        if (Objects.equals(state.lastVerticalPathWorld, world.getName())
                && state.lastVerticalPathMaskY == maskY
                && state.lastVerticalPathX == x
                && state.lastVerticalPathZ == z
                && Math.abs(y - state.lastVerticalPathY) < VERTICAL_PATH_RECHECK_BLOCKS) {
            return state.lastVerticalPathOpen;
        }
        boolean open = hasVerticalAirPathToHiddenDepth(world, x, y, z, maskY);
        rememberVerticalPath(state, world, x, y, z, maskY, open);
        return open;
    }

    private static void rememberVerticalPath(ClientProbe state, World world, int x, int y, int z,
                                             int maskY, boolean open) {
        state.lastVerticalPathWorld = world.getName();
        state.lastVerticalPathX = x;
        state.lastVerticalPathY = y;
        state.lastVerticalPathZ = z;
        state.lastVerticalPathMaskY = maskY;
        state.lastVerticalPathOpen = open;
    }

    private static boolean shouldRunCaveScan(ClientProbe state, World world, int x, int y, int z, int maskY) {
        // A change of world or mask depth, or entering another chunk, always forces a scan; a
        // reset cache has a null world name, so it forces one too.
        if (!Objects.equals(state.lastCaveScanWorld, world.getName()) || state.lastCaveScanMaskY != maskY) return true;
        if (state.lastCaveScanX >> 4 != x >> 4 || state.lastCaveScanZ >> 4 != z >> 4) return true;
        int dx = x - state.lastCaveScanX;
        int dy = y - state.lastCaveScanY;
        int dz = z - state.lastCaveScanZ;
        return dx * dx + dy * dy + dz * dz >= CAVE_SCAN_MOVEMENT_BLOCKS * CAVE_SCAN_MOVEMENT_BLOCKS;
    }

    private static void rememberCaveScan(ClientProbe state, World world, int x, int y, int z, int maskY) {
        state.lastCaveScanWorld = world.getName();
        state.lastCaveScanX = x;
        state.lastCaveScanY = y;
        state.lastCaveScanZ = z;
        state.lastCaveScanMaskY = maskY;
    }

    /**
     * Adds each open key to openChunks and refreshes only keys that were newly added; with
     * rehiding, keys no longer in the open list are removed and refreshed so the client gets the
     * masked view again. A null open list counts as size 0.
     */
    private void applyVisibleChunks(Player player, ClientProbe state, long[] open, long playerChunk,
                                    boolean rehideChunks, boolean rememberVisited) {
        long[] newlyVisited = null;
        int newlyVisitedSize = 0;
        int openSize = open == null ? 0 : open.length;
        for (int i = 0; i < openSize; i++) {
            long ck = open[i];
            boolean opened = state.openChunks.add(ck);
            boolean visited = rememberVisited && state.visitedChunks.add(ck);
            if (visited) {
                // Allocated lazily at openSize, the most entries this call can newly visit.
                if (newlyVisited == null) newlyVisited = new long[openSize];
                newlyVisited[newlyVisitedSize++] = ck;
            }
            if (opened) {
                state.pendingOpenChunks.add(ck);
                refreshChunk(player, ck, playerChunk);
            }
        }
        if (rehideChunks) {
            for (long ck : state.openChunks.removeNotIn(open, openSize)) {
                state.pendingOpenChunks.remove(ck);
                refreshChunk(player, ck, playerChunk);
            }
        }
        // The batch is saved under lastWorldId, which snapshotTo has already set to the current
        // world before this runs.
        if (newlyVisitedSize != 0 && plugin.getVisitedChunkStore() != null) {
            plugin.getVisitedChunkStore().enqueue(player.getUniqueId(), state.lastWorldId,
                    newlyVisited, newlyVisitedSize);
        }
    }

    /**
     * Descent variant: opens only the given chunk and, with rehiding, closes and refreshes every
     * other open chunk.
     */
    private void applySingleVisibleChunk(Player player, ClientProbe state, long chunk,
                                         long playerChunk, boolean rehideChunks, boolean rememberVisited) {
        boolean opened = state.openChunks.add(chunk);
        boolean visited = rememberVisited && state.visitedChunks.add(chunk);
        if (visited && plugin.getVisitedChunkStore() != null) {
            plugin.getVisitedChunkStore().enqueue(player.getUniqueId(), state.lastWorldId,
                    new long[] {chunk}, 1);
        }
        if (opened) {
            state.pendingOpenChunks.add(chunk);
            refreshChunk(player, chunk, playerChunk);
        }
        if (!rehideChunks) return;
        for (long ck : state.openChunks.removeNotEqual(chunk)) {
            state.pendingOpenChunks.remove(ck);
            refreshChunk(player, ck, playerChunk);
        }
    }

    private void refreshChunk(Player player, long chunkKey, long playerChunk) {
        // Reverses chunkKey: the high 32 bits give chunk X, and the int cast of the low 32 bits
        // gives chunk Z back with its sign.
        int cx = (int) (chunkKey >> 32);
        int cz = (int) chunkKey;
        if (chunkKey == playerChunk) {
            ChunkPush.refreshPriority(plugin, player, cx, cz);
        } else {
            ChunkPush.refresh(plugin, player, cx, cz);
        }
    }

    /**
     * Clears visited sets for every tracked player with a probe, even one no longer online, then
     * either reloads the current world's stored chunks or asks the terrain pulse to refresh the
     * player.
     */
    public void reloadVisitedMemory() {
        boolean remember = rememberVisited();
        for (Map.Entry<UUID, Player> entry : onlinePlayers.entrySet()) {
            ClientProbe state = states.get(entry.getKey());
            if (state == null) continue;
            state.visitedChunks.clear();

            Player onlinePlayer = entry.getValue();
            if (onlinePlayer == null || !onlinePlayer.isOnline()) continue;
            if (remember && plugin.getVisitedChunkStore() != null) {
                World world = onlinePlayer.getWorld();
                if (world == null) continue;
                UUID id = entry.getKey();
                UUID worldId = world.getUID();
                plugin.getVisitedChunkStore().load(id, worldId,
                        chunks -> installVisitedChunks(id, worldId, chunks));
            } else if (plugin.getTerrainPulse() != null) {
                plugin.getTerrainPulse().refreshPlayer(onlinePlayer);
            }
        }
    }

    private boolean rememberVisited() {
        Options options = plugin.options();
        return options != null && options.rememberVisited();
    }

    /**
     * Only a change of world UID clears the three chunk sets, since chunk keys carry no world;
     * stored visited chunks for the new world are then loaded through a callback.
     */
    private void ensureWorldCache(Player player, ClientProbe state, World world) {
        UUID id = world.getUID();
        if (id.equals(state.lastWorldId)) return;
        state.previousWorldId = state.lastWorldId;
        state.visitedChunks.clear();
        state.openChunks.clear();
        state.pendingOpenChunks.clear();
        if (!rememberVisited() || plugin.getVisitedChunkStore() == null) return;
        UUID playerId = player.getUniqueId();
        plugin.getVisitedChunkStore().load(playerId, id, chunks -> installVisitedChunks(playerId, id, chunks));
    }

    /**
     * The load callback may come later, so the work moves onto the player's entity scheduler and
     * is dropped if the player left or changed world in the meantime; null or empty results are
     * ignored.
     */
    private void installVisitedChunks(UUID uuid, UUID worldId, long[] chunks) {
        if (chunks == null || chunks.length == 0) return;
        Player player = onlinePlayers.get(uuid);
        if (player == null) return;
        Sched.runEntityTask(plugin, player, () -> {
            ClientProbe state = states.get(uuid);
            if (state == null || !worldId.equals(state.lastWorldId) || !player.isOnline()) return;
            for (long key : chunks) state.visitedChunks.add(key);
            if (plugin.getTerrainPulse() != null) plugin.getTerrainPulse().refreshPlayer(player);
        });
    }

    private static boolean hasChangedBlock(Location from, Location to) {
        World fromWorld = from.getWorld();
        World toWorld = to.getWorld();
        // If either world is null, the move counts as changed only when the other is not null.
        if (fromWorld == null || toWorld == null) return fromWorld != toWorld;
        return !fromWorld.getUID().equals(toWorld.getUID())
                || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ();
    }

    /**
     * Packs chunk X into the high 32 bits and Z into the low 32; the mask stops a negative Z from
     * sign-extending over X, so (1, -1) becomes 0x00000001FFFFFFFF.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xffff_ffffL);
    }

    /**
     * Marks mask state unknown and forgets open chunks without refreshing them; visitedChunks is
     * kept.
     */
    private void clearRevealState(ClientProbe state) {
        state.maskingActive = false;
        state.maskStateKnown = false;
        state.lastResyncChunkX = Integer.MIN_VALUE;
        state.lastResyncChunkZ = Integer.MIN_VALUE;
        state.openChunks.clear();
        state.pendingOpenChunks.clear();
        resetVisibilityChecks(state);
    }

    /**
     * MIN_VALUE coordinates and null world names make sure the next vertical-path and cave-scan
     * checks miss the cache.
     */
    private void resetVisibilityChecks(ClientProbe state) {
        state.lastVerticalPathWorld = null;
        state.lastVerticalPathX = Integer.MIN_VALUE;
        state.lastVerticalPathY = Integer.MIN_VALUE;
        state.lastVerticalPathZ = Integer.MIN_VALUE;
        state.lastVerticalPathMaskY = Integer.MIN_VALUE;
        state.lastVerticalPathOpen = false;
        state.lastCaveScanWorld = null;
        state.lastCaveScanX = Integer.MIN_VALUE;
        state.lastCaveScanY = Integer.MIN_VALUE;
        state.lastCaveScanZ = Integer.MIN_VALUE;
        state.lastCaveScanMaskY = Integer.MIN_VALUE;
        state.caveScanNeedsRetry = false;
    }

    private static boolean allowsWorld(World world, Options options) {
        return world != null && options != null && RealmFilter.allows(world.getName(),
                options.protectedWorlds(), options.excludedWorlds());
    }

    private static boolean hasVerticalAirPathToHiddenDepth(World world, int x, int y, int z, int maskY) {
        // Scans from just below the player's feet down to the hidden depth inclusive; at y 70 with
        // mask depth 0 it checks 69 down to 0, and any solid block closes the path.
        int hiddenDepth = Math.max(maskY, world.getMinHeight());
        for (int checkY = y - 1; checkY >= hiddenDepth; --checkY) {
            if (world.getBlockAt(x, checkY, z).getType().isSolid()) return false;
        }
        return true;
    }

    static Set<Long> castSphericalRays(World world, int x, int y, int z, int maxRadiusChunks, int rayCount) {
        // Package-level wrapper that returns the open chunks as a set instead of the key array
        // used above.
        return LineOfSight.openChunks(world, x, y, z, maxRadiusChunks, rayCount);
    }

    /**
     * Uses the cached world name from the last snapshot rather than the player's live world, so
     * its answer tracks the stored state that the visibility event compares.
     */
    private static boolean shouldHideForCachedState(Phantom plugin, Player player, ClientProbe state, Options options) {
        return plugin.isArmed()
                && options.enabled()
                && RealmFilter.allows(state.lastWorld, options.protectedWorlds(), options.excludedWorlds())
                && !plugin.isExcludedPlayer(player, options)
                && !(options.bypassAllowed() && state.bypass)
                && hideByDepth(state, state.appliedClearY != Integer.MAX_VALUE ? state.appliedClearY : options.clearY());
    }

    public static boolean hideByDepth(ClientProbe state, int clearY) {
        return DepthRule.shouldHide(state, clearY);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes all per-player tracking here and clears the player's chunk push state and
        // hidden-entity data.
        UUID id = event.getPlayer().getUniqueId();
        onlinePlayers.remove(id);
        states.remove(id);
        ChunkPush.clear(id);
        if (plugin.getChunkWireFilter() != null) plugin.getChunkWireFilter().clearHidden(id);
    }
}
