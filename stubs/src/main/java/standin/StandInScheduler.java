// Stand-in for the Paper server: the Bukkit scheduler and Paper's global, async and entity schedulers on the 20-tick loop.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    final ExecutorService asyncPool = Executors.newCachedThreadPool(Thread.ofPlatform().daemon(true).name("stand-in async ", 1).factory());
    final GlobalRegionScheduler global = new Global();
    /**
     * Paper's async scheduler runs on wall-clock time; here each time is cut down to whole 50 ms
     * ticks. So a 30 ms delay becomes 0 ticks and a 120 ms period becomes 2 ticks, and a period
     * under 50 ms becomes 0, which makes the task run only once.
     */
    final AsyncScheduler async = (plugin, task, delay, period, unit) ->
            onLoop(plugin, task, true, unit.toMillis(delay) / 50, unit.toMillis(period) / 50);

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** A task run by the tick loop: on the main thread, or handed to the async pool when due. */
    final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.nextTick = server.currentTick() + delay;
        }

        @Override
        public void cancel() { cancelled = true; }

        void runGuarded() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "a scheduled task failed", t);
            }
        }
    }

    private Task add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    /** Runs on the main thread at the start of each tick. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.nextTick <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            // A period of 0 runs only once in this stub, whereas Bukkit treats a period of 0 as 1
            // tick and keeps repeating.
            if (t.period > 0) t.nextTick = tick + t.period;
            else synchronized (tasks) {
                tasks.remove(t);
            }
            if (t.async) asyncPool.execute(t::runGuarded);
            else t.runGuarded();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) if (t.plugin.equals(plugin)) t.cancelled = true;
        }
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.clear();
        }
        asyncPool.shutdown();
    }

    /** A Folia-style task: a tick-loop Task (run off the main thread when async). */
    private ScheduledTask onLoop(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long delay, long period) {
        Task[] task = new Task[1];
        ScheduledTask view = () -> {
            if (task[0].cancelled) return ScheduledTask.CancelledState.CANCELLED_ALREADY;
            task[0].cancel();
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        task[0] = add(plugin, () -> body.accept(view), async, delay, period);
        return view;
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return onLoop(plugin, task, false, 0, -1); }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return onLoop(plugin, task, false, initialDelayTicks, periodTicks);
        }
    }

    EntityScheduler forEntity(Entity entity) {
        return (plugin, task, retired) -> !entity.isValid() ? null : onLoop(plugin, t -> {
            if (entity.isValid()) task.accept(t);
            else if (retired != null) retired.run();
        }, false, 0, -1);
    }
}
