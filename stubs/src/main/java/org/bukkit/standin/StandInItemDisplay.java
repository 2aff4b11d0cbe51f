// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

/** An item display: the item it shows and how it is held. */
public final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private ItemStack item = new ItemStack(Material.AIR);
    private ItemDisplayTransform transform = ItemDisplayTransform.FIXED;

    StandInItemDisplay(StandInWorld world, Location location, UUID uuid, int entityId) {
        super(world, location, uuid, entityId, "item_display");
    }

    @Override
    public ItemStack getItemStack() {
        return item.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    @Override
    public void setItemDisplayTransform(ItemDisplayTransform display) {
        this.transform = display;
    }
}
