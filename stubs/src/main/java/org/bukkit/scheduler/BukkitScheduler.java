// Stand-in for the Paper server API (org.bukkit.scheduler), not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread as server ticks pass. Task ids start at 1. */
public interface BukkitScheduler {
    /** Runs after delay ticks (at least one), then every period ticks; returns the task id. */
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Stops a task; unknown or finished ids are ignored. May be called from inside the task. */
    void cancelTask(int taskId);
}
