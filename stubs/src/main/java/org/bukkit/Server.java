// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    World getWorld(String name);

    Entity getEntity(UUID uuid);

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    PluginCommand getPluginCommand(String name);
}
