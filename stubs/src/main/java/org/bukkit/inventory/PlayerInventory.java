// Stand-in for the Paper server API (org.bukkit.inventory), not the real server.
package org.bukkit.inventory;

/**
 * The hands of a player. (The real interface extends Inventory.) The stack returned is the
 * inventory's own: changing it changes the inventory. An empty hand is an AIR stack, never null.
 */
public interface PlayerInventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
