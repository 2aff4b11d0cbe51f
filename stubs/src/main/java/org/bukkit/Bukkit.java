// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static facade over the one running {@link Server}. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Sets the running server. As on the real server it cannot be replaced while one is set;
     * the stand-in clears it with {@code setServer(null)} when its server stops, so that a new
     * server can start in the same JVM.
     */
    public static void setServer(Server newServer) {
        if (newServer != null && server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    private static Server server() {
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        return server;
    }

    public static Entity getEntity(UUID uuid) {
        return server().getEntity(uuid);
    }

    public static Player getPlayer(UUID uuid) {
        return server().getPlayer(uuid);
    }

    public static Player getPlayer(String name) {
        return server().getPlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }
}
