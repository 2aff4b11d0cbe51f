// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item. It lies where it was dropped (the stand-in does not move items). */
public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    StandInItem(StandInWorld world, Location location, UUID uuid, int entityId, ItemStack stack) {
        super(world, location, uuid, entityId);
        this.stack = stack;
    }

    @Override
    public String getTypeName() {
        return "item";
    }

    @Override
    public double getWidth() {
        return 0.25D;
    }

    @Override
    public double getHeight() {
        return 0.25D;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        this.pickupDelay = Math.min(delay, Short.MAX_VALUE);
    }
}
