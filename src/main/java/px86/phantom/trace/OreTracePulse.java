/*
 * Runs ore hiding on a repeating async timer. Each tick queues one entity task per online player.
 * That task checks that the player is protected and that the book changed or the eye moved or
 * turned enough. It then feeds the player's chunk-filtered sites through OreTraceEngine and sends
 * real block data to reveal a site, or a filler block to hide it. The inflight set keeps at most
 * one queued task per player, and the viewers map keeps each player's last scanned eye pose. The
 * catalog and filler data are cached and rebuilt when the Options instance changes.
 */
package px86.phantom.trace;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.track.ClientProbe;

/** Periodic hidden-ore visibility driver. */
public final class OreTracePulse {
    /**
     * Passed as the move and look limits to EntityTraceEngine.viewerMovedEnough when deciding
     * whether a player needs a rescan.
     */
    private static final double MOVE_THRESHOLD = 0.25;
    private static final float LOOK_THRESHOLD = 6f;

    /**
     * Each thread reuses its own marcher, occlusion grid and Location across passes, because these
     * objects are mutated during a pass.
     */
    private static final ThreadLocal<PassScratch> PASS = ThreadLocal.withInitial(PassScratch::new);

    private final Phantom plugin;
    private final HiddenOreBook book;
    /**
     * schedulePlayer adds an id and the task's finally removes it, so while a pass is queued or
     * running, later ticks skip that player instead of stacking tasks.
     */
    private final Set<UUID> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Holds the last eye pose that triggered a scan; forget removes one entry and stop clears them
     * all.
     */
    private final ConcurrentHashMap<UUID, ViewerScratch> viewers = new ConcurrentHashMap<>();

    /**
     * The Options instance the cached values were built from; catalog() compares it by identity.
     * The cached fields are volatile because the entity tasks that read them can run on other
     * threads.
     */
    private volatile Options catalogOptions;
    private volatile OreCatalog catalog;
    private volatile Material configuredFill;
    private volatile BlockData configuredFillData;
    private volatile BlockData stoneData;
    private volatile BlockData deepslateData;
    private volatile BlockData netherrackData;
    private volatile BlockData endStoneData;
    private Sched.Cancellable timer;

    public OreTracePulse(Phantom plugin, HiddenOreBook book) {
        this.plugin = plugin;
        this.book = book;
    }

    public HiddenOreBook book() { return book; }

    public void start() {
        // Calling stop first lets start be called again without leaving an earlier timer running.
        stop();
        Options opts = plugin.options();
        if (opts == null || !opts.oreTrace().enabled()) return;
        refreshCatalog(opts);
        // The period is at least one tick, so a zero or negative updateTicks setting still gives a
        // valid timer.
        long period = Math.max(1L, opts.oreTrace().updateTicks());
        timer = Sched.runTaskTimerAsync(plugin, this::tick, period, period);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        inflight.clear();
        viewers.clear();
    }

    public void forget(UUID player) {
        if (player != null) viewers.remove(player);
    }

    /** Reveals hidden ore at the given block and its six face neighbours in one entity task. */
    public void revealAtAndNeighbors(Player player, int x, int y, int z) {
        if (player == null || book == null) return;
        UUID id = player.getUniqueId();
        // A block has at most six face-neighbours plus itself.
        OreSite[] reveal = new OreSite[7];
        int count = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // Of the 27 offsets, this keeps the centre and the six face neighbours:
                    // (1,0,0) passes, (1,1,0) is skipped.
                    if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 1) continue;
                    OreSite site = book.find(id, x + dx, y + dy, z + dz);
                    if (site != null && site.hidden) reveal[count++] = site;
                }
            }
        }
        if (count == 0) return;

        // count changes inside the loop, so an effectively final copy is needed for the lambda.
        final int total = count;
        Sched.runEntityTask(plugin, player, () -> {
            if (!player.isOnline()) return;
            // The block changes are sent from the player's own entity task.
            for (int i = 0; i < total; i++) applyVisible(player, reveal[i], catalog(plugin.options()));
        });
    }

    private void tick() {
        Options opts = plugin.options();
        // opts is read once per tick and handed down, so every player queued in one tick uses the
        // same snapshot.
        if (opts == null || !plugin.isArmed() || !opts.enabled() || !opts.oreTrace().enabled()) return;
        if (plugin.getPresenceHub() == null) return;
        for (Map.Entry<UUID, Player> entry : plugin.getPresenceHub().onlinePlayers()) {
            schedulePlayer(entry.getKey(), entry.getValue(), opts);
        }
    }

    private void schedulePlayer(UUID id, Player player, Options opts) {
        // add returns false while an earlier task for this player is pending, which drops this
        // tick for them.
        if (player == null || !inflight.add(id)) return;
        Sched.runEntityTask(plugin, player, () -> {
            try {
                tracePlayer(id, player, opts);
            } finally {
                inflight.remove(id);
            }
        });
    }

    private void tracePlayer(UUID id, Player player, Options opts) {
        // Online state and protection are checked again because they can change between the tick
        // and the moment the task runs.
        if (player == null || !player.isOnline() || !protects(player, opts)) return;
        Collection<HiddenOreBook.ChunkOres> scope = book.chunks(id);
        if (scope.isEmpty()) return;

        Location eye = player.getEyeLocation();
        ViewerScratch scratch = viewers.computeIfAbsent(id, ignored -> new ViewerScratch());
        // Only rescan when the book changed or the viewer moved or turned enough.
        boolean dirty = book.takeDirty(id);
        // The pose is remembered only when a scan goes ahead, so small drifts add up against the
        // last scanned pose until they pass the thresholds.
        if (!dirty && !scratch.moved(eye)) return;
        scratch.remember(eye);
        if (eye.getWorld() == null) return;

        Vector look = eye.getDirection();
        TraceEyes.Camera[] eyes = TraceEyes.cameras(eye.getX(), eye.getY(), eye.getZ(),
                look.getX(), look.getY(), look.getZ(), opts.oreTrace().thirdPerson());
        OreCatalog live = catalog(opts);
        OreCatalog.Realm realm = OreCatalog.realmOf(eye.getWorld());
        // Masked clients get the configured filler at or below maskY; see fillData.
        boolean masked = plugin.isClientMasked(player);
        int maskY = maskY(plugin.getPresenceHub().state(player), opts);
        PassScratch pass = PASS.get();
        // The per-thread grid is bound to this world for the pass, and its cache is cleared once
        // evaluation ends.
        pass.grid.bind(eye.getWorld());
        double traceDistance = opts.oreTrace().distance();

        // RangedSites drops whole chunks beyond traceDistance before the engine checks each site.
        // The callback runs within this task, so block changes are sent in order as sites are
        // decided.
        OreTraceEngine.evaluate(new RangedSites(scope, eye.getX(), eye.getZ(), traceDistance),
                eyes, pass.grid, pass.culling, traceDistance,
                opts.oreTrace().rehide(), opts.oreTrace().rehideDistance(), live, (ore, visible) -> {
            if (visible) {
                applyVisible(player, ore, live);
            } else {
                applyHidden(player, ore, realm, masked, maskY, pass.loc);
            }
        });
        pass.grid.clearCache();
    }

    private void applyVisible(Player player, OreSite ore, OreCatalog live) {
        if (ore == null || player == null) return;
        World world = player.getWorld();
        // In an unloaded chunk the hidden flag is left as it was, so the site is tried again on a
        // later pass.
        if (world == null || !world.isChunkLoaded(ore.x >> 4, ore.z >> 4)) return;
        // The flag is cleared before the type check, so a retired site also ends up marked
        // visible.
        ore.hidden = false;
        Block block = world.getBlockAt(ore.x, ore.y, ore.z);
        if (live != null && live.isTraceBlock(block.getType())) {
            player.sendBlockChange(block.getLocation(), block.getBlockData());
        } else {
            // The block is no longer a traced ore, so the site is retired.
            book.forget(player.getUniqueId(), ore.x, ore.y, ore.z);
        }
    }

    private void applyHidden(Player player, OreSite ore, OreCatalog.Realm realm, boolean masked,
            int maskY, Location scratch) {
        World world = player.getWorld();
        // As on reveal, an unloaded chunk leaves the flag alone so the hide is retried later.
        if (world == null || !world.isChunkLoaded(ore.x >> 4, ore.z >> 4)) return;
        ore.hidden = true;
        BlockData fake = fillData(ore.y, realm, masked, maskY);
        // One Location per thread is mutated for each site instead of allocating a new one; it
        // stays valid because a pass runs on a single thread.
        scratch.setWorld(world);
        scratch.setX(ore.x);
        scratch.setY(ore.y);
        scratch.setZ(ore.z);
        player.sendBlockChange(scratch, fake);
    }

    private BlockData fillData(int y, OreCatalog.Realm realm, boolean masked, int maskY) {
        // For example, with maskY 0 a masked client sees the configured filler at y -10 but the
        // realm filler at y 5.
        if (masked && y <= maskY && configuredFillData != null) return configuredFillData;
        return switch (realm) {
            case NETHER -> netherrackData != null ? netherrackData
                    : OreCatalog.fillBlock(y, realm).createBlockData();
            case END -> endStoneData != null ? endStoneData
                    : OreCatalog.fillBlock(y, realm).createBlockData();
            default -> {
                // Overworld filler follows depth: deepslate below y 0, stone from y 0 up. Null
                // cached data falls back to OreCatalog.fillBlock.
                BlockData data = y < 0 ? deepslateData : stoneData;
                yield data != null ? data : OreCatalog.fillBlock(y, realm).createBlockData();
            }
        };
    }

    private OreCatalog catalog(Options opts) {
        // A reload that produces a new Options instance is picked up lazily on the next lookup.
        if (opts != catalogOptions || catalog == null) refreshCatalog(opts);
        return catalog;
    }

    private void refreshCatalog(Options opts) {
        catalogOptions = opts;
        // Null options use the default catalog and a deepslate filler.
        catalog = opts == null ? OreCatalog.defaults() : opts.oreCatalog();
        configuredFill = opts == null ? Material.DEEPSLATE : parseFill(opts.fillBlock());
        configuredFillData = blockData(configuredFill, Material.DEEPSLATE);
        stoneData = blockData(Material.STONE, Material.STONE);
        deepslateData = blockData(Material.DEEPSLATE, Material.DEEPSLATE);
        netherrackData = blockData(Material.NETHERRACK, Material.NETHERRACK);
        endStoneData = blockData(Material.END_STONE, Material.END_STONE);
    }

    /** Creates block data for the preferred material, then the fallback, or null when neither works. */
    private static BlockData blockData(Material preferred, Material fallback) {
        try {
            return preferred.createBlockData();
        } catch (Throwable ignored) {
            try {
                return fallback.createBlockData();
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    private boolean protects(Player player, Options opts) {
        // The checks run in order: the plugin is armed and enabled, the player is not excluded,
        // the world passes the filter, and the bypass permission is consulted only when bypass is
        // allowed.
        if (!plugin.isArmed() || opts == null || !opts.enabled()) return false;
        if (plugin.isExcludedPlayer(player, opts)) return false;
        World world = player.getWorld();
        return world != null
                && RealmFilter.allows(world.getName(), opts.protectedWorlds(), opts.excludedWorlds())
                && (!opts.bypassAllowed() || !player.hasPermission("phantom.bypass"));
    }

    private static int maskY(ClientProbe state, Options opts) {
        // Integer.MAX_VALUE in appliedMaskY marks no applied value, so the configured maskY is
        // used.
        return state != null && state.appliedMaskY != Integer.MAX_VALUE ? state.appliedMaskY : opts.maskY();
    }

    private static Material parseFill(String raw) {
        // A blank name, an unknown name, a non-block material or a throwing lookup all give
        // deepslate.
        if (raw == null || raw.isBlank()) return Material.DEEPSLATE;
        try {
            Material m = Material.matchMaterial(raw);
            return m != null && m.isBlock() ? m : Material.DEEPSLATE;
        } catch (Throwable ignored) {
            return Material.DEEPSLATE;
        }
    }

    static final class ViewerScratch {
        /**
         * NaN marks that no pose has been seen yet, so the first call to moved returns true.
         */
        private double x = Double.NaN, y = Double.NaN, z = Double.NaN;
        private float yaw, pitch;

        boolean moved(Location eye) {
            if (Double.isNaN(x)) return true;
            return EntityTraceEngine.viewerMovedEnough(x, y, z, yaw, pitch,
                    eye.getX(), eye.getY(), eye.getZ(), eye.getYaw(), eye.getPitch(),
                    MOVE_THRESHOLD, LOOK_THRESHOLD);
        }

        void remember(Location eye) {
            x = eye.getX();
            y = eye.getY();
            z = eye.getZ();
            yaw = eye.getYaw();
            pitch = eye.getPitch();
        }
    }

    private static final class PassScratch {
        private final SightCulling culling = new SightCulling();
        private final WorldOcclusionGrid grid = new WorldOcclusionGrid();
        private final Location loc = new Location(null, 0, 0, 0);
    }

    /** Iterates the sites of chunks whose horizontal bounds lie within range of the eye. */
    static final class RangedSites implements Iterable<OreSite> {
        private final Iterable<HiddenOreBook.ChunkOres> chunks;
        private final double eyeX;
        private final double eyeZ;
        private final double range;

        RangedSites(Iterable<HiddenOreBook.ChunkOres> chunks, double eyeX, double eyeZ, double range) {
            this.chunks = chunks;
            this.eyeX = eyeX;
            this.eyeZ = eyeZ;
            this.range = range;
        }

        @Override
        public Iterator<OreSite> iterator() {
            return new Iterator<>() {
                private final Iterator<HiddenOreBook.ChunkOres> chunkIt = chunks.iterator();
                private Iterator<OreSite> siteIt = Collections.emptyIterator();

                @Override
                public boolean hasNext() {
                    // Skips null, empty and out-of-range chunks until some chunk's iterator has a
                    // site. next does not advance chunks itself, so it must follow a true hasNext,
                    // as the for-each in evaluate does.
                    while (!siteIt.hasNext()) {
                        if (!chunkIt.hasNext()) return false;
                        HiddenOreBook.ChunkOres chunk = chunkIt.next();
                        if (chunk == null || chunk.isEmpty()
                                || !OreTraceEngine.chunkInRange(chunk.chunkKey(), eyeX, eyeZ, range)) {
                            continue;
                        }
                        siteIt = chunk.sites().iterator();
                    }
                    return true;
                }

                @Override
                public OreSite next() {
                    return siteIt.next();
                }
            };
        }
    }
}
