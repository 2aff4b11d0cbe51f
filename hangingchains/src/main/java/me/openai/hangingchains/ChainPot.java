/*
 * Immutable value that holds a pot's own id, the id of the link it hangs on, a progress value
 * along that link and the material it shows.
 */
package me.openai.hangingchains;

import org.bukkit.Material;

public final class ChainPot {

    private final String id;
    private final String linkId;
    private final double progress;
    private final Material pottedMaterial;

    public ChainPot(String id, String linkId, double progress, Material pottedMaterial) {
        this.id = id;
        this.linkId = linkId;
        this.progress = progress;
        // A null material becomes the empty flower pot, so pottedMaterial() never returns null.
        this.pottedMaterial = pottedMaterial == null ? Material.FLOWER_POT : pottedMaterial;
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

    public Material pottedMaterial() {
        return pottedMaterial;
    }
}
