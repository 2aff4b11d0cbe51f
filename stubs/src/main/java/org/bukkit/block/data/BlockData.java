// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** For example "minecraft:stone", "minecraft:light[level=15]" or "minecraft:iron_chain[axis=y]". */
    String getAsString();

    BlockData clone();
}
