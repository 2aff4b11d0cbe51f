// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's equipment slots. Getters return the slot's own stack (never null: AIR when empty),
 * so changing its amount changes the inventory; setters store a copy, as the real server does.
 */
public final class StandInInventory implements PlayerInventory {
    private final HumanEntity holder;
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    StandInInventory(HumanEntity holder) {
        this.holder = holder;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return slots.computeIfAbsent(slot, ignored -> new ItemStack(Material.AIR));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        slots.put(slot, item == null ? new ItemStack(Material.AIR) : item.clone());
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public HumanEntity getHolder() {
        return holder;
    }
}
