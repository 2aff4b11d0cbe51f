// Stand-in for the Paper server API (org.bukkit.scheduler), not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread as server ticks pass. Task ids start at 1. */
public interface BukkitScheduler {
    /** Runs once after delay ticks (at least one); returns the task id, or -1. */
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

    int scheduleSyncDelayedTask(Plugin plugin, Runnable task);

    /** Runs after delay ticks, then every period ticks; returns the task id, or -1. */
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Stops a task; unknown or finished ids are ignored. May be called from inside the task. */
    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);

    boolean isQueued(int taskId);
}
