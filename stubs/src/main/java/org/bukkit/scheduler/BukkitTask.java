// Stand-in for the Paper server API (org.bukkit.scheduler), not the real server.
package org.bukkit.scheduler;

/** The plugin ignores the task runTaskLater returns, so no members are needed. */
public interface BukkitTask {
}
