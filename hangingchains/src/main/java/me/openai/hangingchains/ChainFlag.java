/*
 * Immutable flag entry tied to a link id and a progress value, holding a private single-item copy
 * of the given ItemStack.
 */
package me.openai.hangingchains;

import org.bukkit.inventory.ItemStack;

public final class ChainFlag {
    private final String id;
    private final String linkId;
    private final double progress;
    private final ItemStack item;

    public ChainFlag(String id, String linkId, double progress, ItemStack item) {
        this.id = id;
        this.linkId = linkId;
        this.progress = progress;
        // Cloning keeps later changes to the caller's stack out of this entry, and a null item
        // throws here.
        this.item = item.clone();
        this.item.setAmount(1);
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

    public ItemStack item() {
        // Returns a fresh clone so callers cannot change the stored item.
        return item.clone();
    }
}
