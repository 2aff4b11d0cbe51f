// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/** A handle on a block position; reads and writes go to the world. */
public final class StandInBlock implements Block {
    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored; Paper updates neighbouring blocks when it is true.
        world.setBlockData(x, y, z, type.createBlockData());
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    /**
     * The block's outline in world coordinates: a zero-size box for blocks without a collision
     * shape, the centre post (without connections) for the anchor kinds (fences, walls, bars,
     * lightning rods), a full cube for other solid blocks.
     */
    @Override
    public BoundingBox getBoundingBox() {
        Material type = getType();
        if (!type.isSolid()) {
            return new BoundingBox(0, 0, 0, 0, 0, 0);
        }
        double inset = postInset(type.name());
        // Slabs, stairs and other partial solids get a full cube here, where Paper gives their own
        // outline.
        return new BoundingBox(x + inset, y, z + inset, x + 1 - inset, y + 1, z + 1 - inset);
    }

    /** How far the post of an anchor-like block stays from the block's sides, in blocks. */
    private static double postInset(String name) {
        if (name.endsWith("_FENCE") || name.endsWith("LIGHTNING_ROD")) {
            return 6.0D / 16.0D;
        }
        if (name.endsWith("_WALL")) {
            return 4.0D / 16.0D;
        }
        if (name.endsWith("_BARS")) {
            return 7.0D / 16.0D;
        }
        return 0.0D;
    }

    @Override
    public int getBlockPower() {
        int strongest = world.getPower(x, y, z);
        for (int[] face : FACES) {
            strongest = Math.max(strongest, world.getPower(x + face[0], y + face[1], z + face[2]));
        }
        return strongest;
    }

    @Override
    public boolean isBlockPowered() {
        return world.getPower(x, y, z) > 0;
    }

    @Override
    public boolean isBlockIndirectlyPowered() {
        return getBlockPower() > 0;
    }
}
