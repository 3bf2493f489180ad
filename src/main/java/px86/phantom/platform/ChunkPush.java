package px86.phantom.platform;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import px86.phantom.track.PresenceHub;

/**
 * Queues chunk resends per player and sends them on the next tick, so the wire filter decides each
 * chunk again. A priority chunk goes ahead of the others; a chunk already queued is not queued
 * twice.
 */
public final class ChunkPush {

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    private static Sched.Cancellable timer;

    private ChunkPush() {
    }

    public static void refresh(Plugin plugin, Player player, int chunkX, int chunkZ) {
        enqueue(plugin, player, PresenceHub.chunkKey(chunkX, chunkZ), false);
    }

    public static void refreshPriority(Plugin plugin, Player player, int chunkX, int chunkZ) {
        enqueue(plugin, player, PresenceHub.chunkKey(chunkX, chunkZ), true);
    }

    public static void clear(UUID player) {
        PENDING.remove(player);
    }

    public static synchronized void shutdown(Plugin plugin) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        PENDING.clear();
    }

    private static synchronized void enqueue(Plugin plugin, Player player, long key, boolean first) {
        Pending pending = PENDING.computeIfAbsent(player.getUniqueId(), id -> new Pending(player));
        synchronized (pending) {
            if (first) {
                pending.chunks.remove(key);
                pending.chunks.addFirst(key);
            } else if (!pending.chunks.contains(key)) {
                pending.chunks.addLast(key);
            }
        }
        if (timer == null) timer = Sched.runTaskTimer(plugin, () -> drain(plugin), 1L, 1L);
    }

    private static void drain(Plugin plugin) {
        for (Pending pending : PENDING.values()) {
            long[] keys;
            synchronized (pending) {
                if (pending.chunks.isEmpty()) continue;
                keys = pending.chunks.stream().mapToLong(Long::longValue).toArray();
                pending.chunks.clear();
            }
            Player player = pending.player;
            Sched.runEntityTask(plugin, player, () -> {
                World world = player.getWorld();
                if (!player.isOnline() || world == null) return;
                for (long key : keys) {
                    int chunkX = (int) (key >> 32);
                    int chunkZ = (int) key;
                    if (world.isChunkLoaded(chunkX, chunkZ)) world.refreshChunk(chunkX, chunkZ);
                }
            });
        }
    }

    private static final class Pending {
        private final Player player;
        private final ArrayDeque<Long> chunks = new ArrayDeque<>();

        private Pending(Player player) {
            this.player = player;
        }
    }
}
