// Stand-in for the Paper server API (org.bukkit.event.world), not the real server.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** The entities of a chunk were loaded. */
public class EntitiesLoadEvent extends ChunkEvent {
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
