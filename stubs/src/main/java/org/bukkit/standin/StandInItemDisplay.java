// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private ItemStack item = new ItemStack(Material.AIR);
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    StandInItemDisplay(StandInWorld world, Location location, UUID uuid, int entityId) {
        super(world, location, uuid, entityId);
    }

    @Override
    public String getTypeName() {
        return "item_display";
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
    public ItemDisplayTransform getItemDisplayTransform() {
        return transform;
    }

    @Override
    public void setItemDisplayTransform(ItemDisplayTransform display) {
        this.transform = display;
    }
}
