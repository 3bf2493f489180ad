// Stand-in for the Paper API: a task scheduled with the Bukkit scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
