// Stand-in for the Paper server API (org.bukkit.plugin), not the real server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    /**
     * Registers every public method of the listener that carries @EventHandler and takes one
     * event parameter.
     */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers for this event, from LOWEST to MONITOR, in registration order within a priority. */
    void callEvent(Event event);
}
