// Stand-in for the Paper server: the Bukkit scheduler and Paper's global, async and entity schedulers on the 20-tick loop.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final Set<PaperTask> timed = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger(1);
    final ExecutorService asyncPool = Executors.newCachedThreadPool(daemon("Craft Scheduler Thread - "));
    private final ScheduledExecutorService asyncTimer = Executors.newScheduledThreadPool(2, daemon("Paper Async Scheduler Thread - "));
    final GlobalRegionScheduler global = new Global();
    final AsyncScheduler async = new Async();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static ThreadFactory daemon(String prefix) {
        return Thread.ofPlatform().daemon(true).name(prefix, 1).factory();
    }

    /** A task run by the tick loop: on the main thread, or handed to the async pool when due. */
    final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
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
            this.nextTick = server.currentTick() + Math.max(0, delay);
        }

        @Override
        public void cancel() { cancelled = true; }

        void runGuarded() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", t);
            }
        }
    }

    private Task add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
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
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) if (t.plugin.equals(plugin)) t.cancelled = true;
        }
        for (PaperTask t : timed) if (t.plugin.equals(plugin)) t.cancel();
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.clear();
        }
        asyncTimer.shutdownNow();
        asyncPool.shutdown();
    }

    /** A Folia-style task: either a tick-loop Task or a wall-clock Future. */
    final class PaperTask implements ScheduledTask {
        final Plugin plugin;
        volatile Task task;
        volatile Future<?> future;
        private volatile boolean cancelled;

        PaperTask(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            if (task != null) task.cancel();
            if (future != null) future.cancel(false);
            timed.remove(this);
            return CancelledState.CANCELLED_BY_CALLER;
        }

        void runGuarded(Consumer<ScheduledTask> body) {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Scheduled task for " + plugin.getDescription().getFullName()
                        + " generated an exception", t);
            }
        }
    }

    private PaperTask onLoop(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        PaperTask view = new PaperTask(plugin);
        view.task = add(plugin, () -> view.runGuarded(body), false, delay, period);
        return view;
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return onLoop(plugin, task, 0, -1); }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            if (initialDelayTicks <= 0) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
            if (periodTicks <= 0) throw new IllegalArgumentException("Period ticks may not be <= 0");
            return onLoop(plugin, task, initialDelayTicks, periodTicks);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            if (period <= 0) throw new IllegalArgumentException("Period may not be <= 0");
            PaperTask view = new PaperTask(plugin);
            timed.add(view);
            view.future = asyncTimer.scheduleAtFixedRate(() -> view.runGuarded(task), Math.max(0, initialDelay), period, unit);
            return view;
        }
    }

    EntityScheduler forEntity(Entity entity) {
        return (plugin, task, retired) -> {
            if (!entity.isValid()) return null;
            PaperTask view = new PaperTask(plugin);
            view.task = add(plugin, () -> {
                if (entity.isValid()) view.runGuarded(task);
                else if (retired != null) retired.run();
            }, false, 0, -1);
            return view;
        };
    }
}
