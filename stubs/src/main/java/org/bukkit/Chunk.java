// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();
}
