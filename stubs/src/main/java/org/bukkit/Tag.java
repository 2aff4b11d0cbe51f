// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

/** The stand-in's tags test the material's name. */
public interface Tag<T extends Keyed> {
    Tag<Material> FENCES = material -> material.name().endsWith("_FENCE");
    Tag<Material> WALLS = material -> material.name().endsWith("_WALL");
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");

    boolean isTagged(T item);
}
