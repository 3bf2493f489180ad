package px86.phantom.platform;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling on Paper (the Bukkit scheduler) and on Folia (the global region, entity and async
 * schedulers). Timers hand back a Cancellable either way.
 */
public final class Sched {

    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    @FunctionalInterface
    public interface Cancellable {
        void cancel();
    }

    private Sched() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static void runTask(Plugin plugin, Runnable task) {
        if (FOLIA) Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    public static Cancellable runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia rejects an initial delay below one tick.
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                    Math.max(1L, delay), period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    public static Cancellable runTaskTimerAsync(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // The async scheduler counts in time, not ticks: one tick is 50 ms.
            return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                    Math.max(1L, delay) * 50L, period * 50L, TimeUnit.MILLISECONDS)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period)::cancel;
    }

    /** Runs on the entity's own thread on Folia; on Paper on the main thread. */
    public static void runEntityTask(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) entity.getScheduler().run(plugin, t -> task.run(), null);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
