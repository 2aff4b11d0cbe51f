// Stand-in for the Paper server API (org.bukkit.plugin), not the real server.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Paper also registers non-public handler methods declared in the listener class.
 */
public interface PluginManager {
    /**
     * Registers every public method of the listener that carries @EventHandler and takes one
     * event parameter.
     */
    void registerEvents(Listener listener, Plugin plugin);
}
