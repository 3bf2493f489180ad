package px86.phantom.pulse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.World;
import org.bukkit.entity.Player;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;

/**
 * Resends terrain: around one player, or around every player one per tick, and continuously
 * around players who entered a new chunk (reveal.continuous). It also retries cave scans that
 * stopped at an unloaded chunk.
 */
public final class TerrainPulse {

    private final Phantom plugin;
    private final PresenceHub presence;
    /** Continuous resyncs waiting for their tick budget, nearest chunks first. */
    private final ConcurrentLinkedQueue<Resync> queue = new ConcurrentLinkedQueue<>();
    private Sched.Cancellable timer;
    private long ticks;

    public TerrainPulse(Phantom plugin, PresenceHub presence) {
        this.plugin = plugin;
        this.presence = presence;
    }

    public void start() {
        stop();
        timer = Sched.runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        queue.clear();
    }

    /**
     * Takes the player's current depths and open chunks, then resends every chunk within view
     * distance, their own chunk first.
     */
    public void refreshPlayer(Player player) {
        if (player == null || !player.isOnline()) return;
        presence.refreshCaveVisibility(player);
        int centerX = player.getLocation().getBlockX() >> 4;
        int centerZ = player.getLocation().getBlockZ() >> 4;
        ChunkPush.refreshPriority(plugin, player, centerX, centerZ);
        for (long key : ring(centerX, centerZ, player.getServer().getViewDistance(), 0)) {
            ChunkPush.refresh(plugin, player, (int) (key >> 32), (int) key);
        }
    }

    public int refreshAllPlayersStaggered() {
        return refreshAllPlayersStaggered(null);
    }

    /** Refreshes one online player per tick and runs onComplete after the last one. */
    public int refreshAllPlayersStaggered(Runnable onComplete) {
        List<Player> players = new ArrayList<>();
        for (Map.Entry<UUID, Player> entry : presence.onlinePlayers()) players.add(entry.getValue());
        ArrayDeque<Player> left = new ArrayDeque<>(players);
        Sched.Cancellable[] task = new Sched.Cancellable[1];
        task[0] = Sched.runTaskTimer(plugin, () -> {
            Player next = left.poll();
            if (next != null) {
                Sched.runEntityTask(plugin, next, () -> refreshPlayer(next));
                return;
            }
            task[0].cancel();
            if (onComplete != null) onComplete.run();
        }, 1L, 1L);
        return players.size();
    }

    private void tick() {
        ticks++;
        Options options = plugin.options();
        if (options == null || !plugin.isArmed() || !options.enabled()) {
            queue.clear();
            return;
        }
        if (ticks % options.visibilityIntervalTicks() == 0) {
            for (Map.Entry<UUID, Player> entry : presence.onlinePlayers()) {
                Player player = entry.getValue();
                Sched.runEntityTask(plugin, player, () -> check(player, options));
            }
        }
        for (int sent = 0; sent < options.continuousResyncPerTick() && !queue.isEmpty(); sent++) {
            Resync next = queue.poll();
            if (next.player.isOnline()) ChunkPush.refresh(plugin, next.player, next.chunkX, next.chunkZ);
        }
    }

    private void check(Player player, Options options) {
        if (!player.isOnline()) return;
        ClientProbe state = presence.state(player);
        if (state.caveScanNeedsRetry) presence.refreshCaveVisibility(player);
        World world = player.getWorld();
        if (!options.continuousResync() || world == null
                || !RealmFilter.allows(world.getName(), options.protectedWorlds(), options.excludedWorlds())) return;
        int chunkX = player.getLocation().getBlockX() >> 4;
        int chunkZ = player.getLocation().getBlockZ() >> 4;
        if (chunkX == state.lastResyncChunkX && chunkZ == state.lastResyncChunkZ) return;
        state.lastResyncChunkX = chunkX;
        state.lastResyncChunkZ = chunkZ;
        for (long key : ring(chunkX, chunkZ, options.continuousResyncRadius(), options.continuousResyncCap())) {
            queue.add(new Resync(player, (int) (key >> 32), (int) key));
        }
    }

    /**
     * Chunk keys around the centre, the centre and then the nearest first; limit 0 means all of
     * them.
     */
    private static long[] ring(int centerX, int centerZ, int radius, int limit) {
        List<Long> keys = new ArrayList<>();
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                        keys.add(PresenceHub.chunkKey(centerX + dx, centerZ + dz));
                    }
                }
            }
        }
        int count = limit > 0 ? Math.min(limit, keys.size()) : keys.size();
        long[] out = new long[count];
        for (int i = 0; i < count; i++) out[i] = keys.get(i);
        return out;
    }

    private record Resync(Player player, int chunkX, int chunkZ) {
    }
}
