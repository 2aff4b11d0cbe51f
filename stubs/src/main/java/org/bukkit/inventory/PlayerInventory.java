// Stand-in for the Paper server API (org.bukkit.inventory), not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * The hands of a player. (The real interface extends Inventory.) The stacks returned are the
 * inventory's own: changing one changes the inventory. An empty hand is an AIR stack, never null.
 */
public interface PlayerInventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    HumanEntity getHolder();
}
