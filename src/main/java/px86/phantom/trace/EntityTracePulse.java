/*
 * Drives entity line-of-sight hiding on a repeating async timer. Each tick schedules one trace per
 * online player on that player's entity task, and the inflight set keeps a viewer's traces from
 * overlapping. A trace gathers nearby entities that pass EntityTracePolicy and the range check,
 * and chooses which to trace with EntityTraceEngine.prioritize. It then tests each one against the
 * world's blocks and hides or re-shows it for that viewer, recording hidden entities in
 * HiddenBook. Per-viewer pose and per-entity memory live in ViewerScratch, kept in viewers until
 * forget or stop.
 */
package px86.phantom.trace;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.wire.ChunkWireFilter;
import px86.phantom.wire.HiddenBook;

public final class EntityTracePulse {
    /**
     * A viewer eye move of 0.3 blocks or more counts as moving.
     */
    private static final double MOVE_THRESHOLD = 0.3;
    /**
     * A change in degrees of yaw or pitch at or above this counts as turning.
     */
    private static final float LOOK_THRESHOLD = 8f;
    /**
     * This is squared: 0.04 corresponds to an entity moving 0.2 blocks.
     */
    private static final double ENTITY_MOVE_THRESHOLD_SQ = 0.04;

    private final Phantom plugin;
    /**
     * Shared between the timer, the per-player entity tasks and callers of forget and scratch,
     * hence a concurrent map.
     */
    private final ConcurrentHashMap<UUID, ViewerScratch> viewers = new ConcurrentHashMap<>();
    /**
     * Viewer ids with a trace queued or running. An id is added before scheduling and removed when
     * the task ends.
     */
    private final Set<UUID> inflight = ConcurrentHashMap.newKeySet();
    private Sched.Cancellable timer;

    public EntityTracePulse(Phantom plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means a repeated start never leaves two timers running. It also resets
        // all per-viewer state.
        stop();
        Options options = plugin.options();
        if (options == null || !options.entityTrace().enabled()) return;
        // Clamped to at least one tick so a zero or negative setting still gives a valid repeat
        // interval.
        long interval = Math.max(1L, options.visibilityIntervalTicks());
        timer = Sched.runTaskTimerAsync(plugin, this::tick, interval, interval);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing viewers makes the next trace see every viewer as moved and every entity as new.
        inflight.clear();
        viewers.clear();
    }

    public void forget(UUID viewer) {
        if (viewer != null) viewers.remove(viewer);
    }

    public ViewerScratch scratch(UUID viewer) {
        return viewers.get(viewer);
    }

    private void tick() {
        Options options = plugin.options();
        // Options and arming are checked on every tick, so a tick schedules nothing while the
        // feature is off or the plugin is unarmed.
        if (options == null || !plugin.isArmed() || !options.enabled() || !options.entityTrace().enabled()
                || plugin.getPresenceHub() == null) return;
        for (Map.Entry<UUID, Player> entry : plugin.getPresenceHub().onlinePlayers()) {
            schedulePlayer(entry.getKey(), entry.getValue(), options);
        }
    }

    // Skips a viewer whose previous trace is still running.
    private void schedulePlayer(UUID viewer, Player player, Options options) {
        // add returns false if the viewer is already in flight, so that tick is skipped for them.
        if (player == null || !inflight.add(viewer)) return;
        Sched.runEntityTask(plugin, player, () -> {
            try {
                tracePlayer(viewer, player, options);
            } finally {
                inflight.remove(viewer);
            }
        });
    }

    private void tracePlayer(UUID viewer, Player player, Options options) {
        // The player may have gone offline between scheduling and running.
        if (player == null || !player.isOnline() || !protects(player, options)) return;
        ChunkWireFilter filter = plugin.getChunkWireFilter();
        if (filter == null) return;
        HiddenBook book = filter.hiddenBook();
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        // cameras[0] alone is used for the range filter and the ordering distance, while all
        // cameras are tried in the visibility test.
        TraceEyes.Camera[] cameras = TraceEyes.cameras(
                eye.getX(), eye.getY(), eye.getZ(), look.getX(), look.getY(), look.getZ(),
                options.oreTrace().thirdPerson());
        World world = eye.getWorld();
        if (world == null) return;

        ViewerScratch scratch = viewers.computeIfAbsent(viewer, ignored -> new ViewerScratch());
        // The snapshot is overwritten on every trace, so movement is measured against the last
        // trace only. Steps of 0.2 blocks per trace never count as moved.
        boolean movedEnough = scratch.snapshotIfMoved(
                eye.getX(), eye.getY(), eye.getZ(), eye.getYaw(), eye.getPitch());
        double distance = options.entityTrace().distance();
        Collection<Entity> nearby = world.getNearbyEntities(
                eye, distance, distance, distance, entity -> entity != player);
        Options.EntityTrace traceOptions = options.entityTrace();

        Entity[] entities = new Entity[nearby.size()];
        int[] ids = new int[nearby.size()];
        double[] distances = new double[nearby.size()];
        boolean[] fresh = new boolean[nearby.size()];
        boolean[] moved = new boolean[nearby.size()];
        int count = 0;
        for (Entity entity : nearby) {
            if (!EntityTracePolicy.consider(
                    kindOf(player, entity), traceOptions.hidePlayers(), traceOptions.hideItems(),
                    traceOptions.hideProjectiles())) continue;
            BoundingBox box = entity.getBoundingBox();
            if (!EntityTraceEngine.inRange(
                    cameras[0], box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMaxY(), box.getMaxZ(), distance)) continue;
            int id = entity.getEntityId();
            entities[count] = entity;
            ids[count] = id;
            // The squared distance to the nearest box point is used only to order candidates.
            distances[count] = cameras[0].distanceSquaredTo(
                    EntityTraceEngine.clamp(cameras[0].x(), box.getMinX(), box.getMaxX()),
                    EntityTraceEngine.clamp(cameras[0].y(), box.getMinY(), box.getMaxY()),
                    EntityTraceEngine.clamp(cameras[0].z(), box.getMinZ(), box.getMaxZ()));
            // Both flags are read before remember runs below, so they compare against the previous
            // trace.
            fresh[count] = !scratch.known(id);
            moved[count] = scratch.entityMoved(id, entity.getLocation());
            count++;
        }
        if (count == 0) return;

        // The working arrays were sized for every nearby entity; trimming to count keeps unfilled
        // slots out of prioritize.
        int[] candidateIds = new int[count];
        double[] candidateDistances = new double[count];
        boolean[] candidateFresh = new boolean[count];
        boolean[] candidateMoved = new boolean[count];
        Entity[] candidates = new Entity[count];
        System.arraycopy(ids, 0, candidateIds, 0, count);
        System.arraycopy(distances, 0, candidateDistances, 0, count);
        System.arraycopy(fresh, 0, candidateFresh, 0, count);
        System.arraycopy(moved, 0, candidateMoved, 0, count);
        System.arraycopy(entities, 0, candidates, 0, count);

        // A viewer who moved re-checks every candidate, still capped at the per-pulse limit.
        int maxPerPulse = Math.max(1, traceOptions.maxPerTick());
        // When the viewer moved and candidates fit under the cap, they are taken in collection
        // order. Otherwise they are sorted and capped. A maxPerTick of 0 is treated as 1.
        int[] selected = movedEnough
                ? candidateIds
                : EntityTraceEngine.prioritize(
                candidateIds, candidateDistances, candidateFresh, candidateMoved, maxPerPulse);
        if (movedEnough && selected.length > maxPerPulse) {
            selected = EntityTraceEngine.prioritize(
                    candidateIds, candidateDistances, candidateFresh, candidateMoved, maxPerPulse);
        }

        // One grid and one culler serve every entity in this trace.
        WorldOcclusionGrid grid = new WorldOcclusionGrid(world);
        SightCulling culling = new SightCulling();
        for (int id : selected) {
            // The entity is found by a linear search on id within this trace's candidates.
            Entity entity = find(candidates, candidateIds, id);
            if (entity == null || !entity.isValid()) continue;
            BoundingBox box = entity.getBoundingBox();
            boolean visible = EntityTraceEngine.isVisible(
                    cameras, box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMaxY(), box.getMaxZ(), distance, grid, culling);
            // Read before remember overwrites the entry with this trace's result.
            boolean wasVisible = scratch.lastVisible(id);
            scratch.remember(id, entity.getLocation(), visible);
            applyDecision(player, book, entity, visible, traceOptions.rehide(), wasVisible);
        }
    }

    /**
     * A visible entity that is marked hidden is unmarked and resent. A non-visible entity is
     * marked and hidden once, unless rehide is off and it was visible on the previous trace, in
     * which case it stays shown.
     */
    private void applyDecision(Player player, HiddenBook book, Entity entity, boolean visible, boolean rehide, boolean wasVisible) {
        UUID viewer = player.getUniqueId();
        int id = entity.getEntityId();
        boolean hidden = book.isLosHidden(viewer, id);
        if (visible) {
            if (!hidden) return;
            book.removeLosHidden(viewer, id);
            // Hide then show so the entity is sent to the client again.
            player.hideEntity(plugin, entity);
            player.showEntity(plugin, entity);
            return;
        }
        if (!rehide && wasVisible) return;
        // An entity already marked hidden is left alone, so hideEntity is not repeated every
        // trace.
        if (hidden) return;
        book.addLosHidden(viewer, id);
        player.hideEntity(plugin, entity);
    }

    /**
     * Protection requires an armed, enabled plugin, a non-excluded player and an allowed world.
     */
    private boolean protects(Player player, Options options) {
        if (!plugin.isArmed() || options == null || !options.enabled()) return false;
        if (plugin.isExcludedPlayer(player, options)) return false;
        World world = player.getWorld();
        if (world == null || !RealmFilter.allows(world.getName(), options.protectedWorlds(), options.excludedWorlds())) {
            return false;
        }
        // The bypass permission only counts when bypass is allowed; with bypassAllowed false,
        // every remaining player is protected.
        return !options.bypassAllowed() || !player.hasPermission("phantom.bypass");
    }

    static EntityTracePolicy.Kind kindOf(Player player, Entity entity) {
        // SELF covers the viewer, anything riding the viewer, the viewer's own vehicle, and
        // anything sharing that vehicle.
        if (entity == null || entity.equals(player) || attachedToViewer(player, entity)) {
            return EntityTracePolicy.Kind.SELF;
        }
        // Player is tested before LivingEntity because players are living entities too.
        if (entity instanceof Player) return EntityTracePolicy.Kind.PLAYER;
        if (entity instanceof Item) return EntityTracePolicy.Kind.ITEM;
        if (entity instanceof Projectile) return EntityTracePolicy.Kind.PROJECTILE;
        if (entity instanceof Hanging) return EntityTracePolicy.Kind.DECORATION;
        if (entity instanceof LivingEntity) return EntityTracePolicy.Kind.LIVING;
        return EntityTracePolicy.Kind.OTHER;
    }

    private static boolean attachedToViewer(Player player, Entity entity) {
        if (player == null || entity == null) return false;
        Entity vehicle = entity.getVehicle();
        if (vehicle != null && vehicle.equals(player)) return true;
        Entity viewerVehicle = player.getVehicle();
        return viewerVehicle != null
                && (viewerVehicle.equals(entity)
                || vehicle != null && vehicle.equals(viewerVehicle));
    }

    private static Entity find(Entity[] entities, int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return entities[i];
        return null;
    }

    public static final class ViewerScratch {
        /**
         * NaN marks "no snapshot yet", so the first snapshotIfMoved call reports moved.
         */
        private double x = Double.NaN;
        private double y = Double.NaN;
        private double z = Double.NaN;
        private float yaw;
        private float pitch;
        /**
         * Maps entity id to the position and visibility recorded on the last trace that checked
         * it.
         */
        private final ConcurrentHashMap<Integer, EntityMemory> entities = new ConcurrentHashMap<>();

        boolean snapshotIfMoved(double x, double y, double z, float yaw, float pitch) {
            boolean moved = Double.isNaN(this.x)
                    || EntityTraceEngine.viewerMovedEnough(
                    this.x, this.y, this.z, this.yaw, this.pitch,
                    x, y, z, yaw, pitch, MOVE_THRESHOLD, LOOK_THRESHOLD);
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            return moved;
        }

        boolean known(int entityId) {
            return entities.containsKey(entityId);
        }

        boolean entityMoved(int entityId, Location location) {
            EntityMemory memory = entities.get(entityId);
            // An entity never recorded, or one with no location, counts as moved.
            if (memory == null || location == null) return true;
            double dx = location.getX() - memory.x;
            double dy = location.getY() - memory.y;
            double dz = location.getZ() - memory.z;
            return dx * dx + dy * dy + dz * dz >= ENTITY_MOVE_THRESHOLD_SQ;
        }

        void remember(int entityId, Location location, boolean visible) {
            // With no location nothing is stored, so the entity stays unknown and is treated as
            // new next time.
            if (location == null) return;
            entities.put(entityId, new EntityMemory(location.getX(), location.getY(), location.getZ(), visible));
        }

        public boolean lastVisible(int entityId) {
            EntityMemory memory = entities.get(entityId);
            return memory != null && memory.visible;
        }

        public int trackedEntities() {
            return entities.size();
        }
    }

    private record EntityMemory(double x, double y, double z, boolean visible) {
    }
}
