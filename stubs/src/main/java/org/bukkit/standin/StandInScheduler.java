// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks as the server ticks. A task due at tick t runs during tick t, in order of due tick
 * and then id; a repeating task is due again period ticks later. Ids start at 1.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    /** A period of 0 counts as 1; a negative one runs the task once. */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException
        // instead, so code that catches the Bukkit type will not catch it.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period == 0L ? 1L : period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period).id;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    void runTick(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.nextRun <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable error) {
                server.reportError("Task #" + task.id + " for " + task.owner.getName() + " generated an exception", error);
            }
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0L) {
                task.nextRun = tick + task.period;
            } else {
                tasks.remove(task.id);
                task.cancelled = true;
            }
        }
    }
}
