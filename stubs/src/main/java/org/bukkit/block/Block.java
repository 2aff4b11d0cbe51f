// Stand-in for the Paper server API (org.bukkit.block), not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/** A handle on one block position of a world; it reads and writes the world's current state. */
public interface Block {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    /** A new location at the block's corner (yaw and pitch 0). */
    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    Material getType();

    BlockData getBlockData();

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data, boolean applyPhysics);

    /** True when the block has no collision shape. */
    boolean isPassable();

    /** The block's shape in world coordinates; a zero-size box for blocks without one. */
    BoundingBox getBoundingBox();

    /** Redstone power 0..15 reaching the block from itself or any face. */
    int getBlockPower();

    boolean isBlockPowered();

    boolean isBlockIndirectlyPowered();
}
