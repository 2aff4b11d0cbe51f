// Stand-in for the Paper server API (org.bukkit.event.world), not the real server.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** (The real class extends WorldEvent.) */
public abstract class ChunkEvent extends Event {
    private final Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
