// Stand-in for the Paper server API (org.bukkit.event), not the real server.
package org.bukkit.event;

/** Marker for classes whose public @EventHandler methods are registered. */
public interface Listener {
}
