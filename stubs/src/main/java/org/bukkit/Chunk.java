// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

/** The plugin only asks for a chunk to load it; no members are needed. */
public interface Chunk {
}
