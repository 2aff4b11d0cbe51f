// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

/**
 * Only Y here; Bukkit's Axis also has X and Z.
 */
public enum Axis {
    Y
}
