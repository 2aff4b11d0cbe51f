package me.openai.hangingchains;

import org.bukkit.block.Block;

/**
 * Position of a block by world name; ordered by world, then x, y, z, in agreement with equals.
 */
public record BlockKey(String world, int x, int y, int z) implements Comparable<BlockKey> {

    /**
     * Keeps only the world name and block coordinates, so two blocks at one spot give equal keys.
     */
    public static BlockKey fromBlock(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Path form such as world/1/64/-2; it never holds the '|' that joins the two ends of a pair key.
     */
    public String asPath() {
        return world + "/" + x + "/" + y + "/" + z;
    }

    @Override
    public int compareTo(BlockKey other) {
        // World names compare as case-sensitive strings; coordinates only break ties within one
        // world.
        int result = world.compareTo(other.world);
        if (result == 0) {
            result = Integer.compare(x, other.x);
        }
        if (result == 0) {
            result = Integer.compare(y, other.y);
        }
        if (result == 0) {
            result = Integer.compare(z, other.z);
        }
        return result;
    }
}
