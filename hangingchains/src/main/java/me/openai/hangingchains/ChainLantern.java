/*
 * Immutable lantern entry attached to a chain link: it records the link id, a progress value, the
 * lantern material and the block key of its light block, and every accessor returns its field as
 * stored.
 */
package me.openai.hangingchains;

import org.bukkit.Material;

public final class ChainLantern {
    private final String id;
    private final String linkId;
    private final double progress;
    private final Material material;
    /**
     * Unlike ChainFlag, values here are kept by reference without copying or null checks.
     */
    private final BlockKey lightBlock;

    public ChainLantern(String id, String linkId, double progress, Material material, BlockKey lightBlock) {
        this.id = id;
        this.linkId = linkId;
        this.progress = progress;
        this.material = material;
        this.lightBlock = lightBlock;
    }

    public String id() {
        return id;
    }

    public String linkId() {
        return linkId;
    }

    public double progress() {
        return progress;
    }

    public Material material() {
        return material;
    }

    public BlockKey lightBlock() {
        return lightBlock;
    }
}
