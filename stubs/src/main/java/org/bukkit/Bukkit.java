// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Static facade over the one running {@link Server}. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Sets the running server; the stand-in clears it with null when its server stops. */
    public static void setServer(Server newServer) {
        // Null clears the server here, but Bukkit's setServer refuses any second call, null
        // included.
        if (newServer != null && server != null) {
            throw new IllegalStateException("A server is already running; stop it first");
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

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }
}
