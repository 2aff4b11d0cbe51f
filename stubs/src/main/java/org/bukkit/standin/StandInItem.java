// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item. It lies where it was dropped; nobody picks it up in the stand-in. */
public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay;

    StandInItem(StandInWorld world, Location location, UUID uuid, int entityId, ItemStack stack) {
        super(world, location, uuid, entityId, "item");
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }
}
