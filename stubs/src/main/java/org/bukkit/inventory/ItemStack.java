// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Follows Paper's rules: a stack whose amount drops to 0 (or an AIR stack) is empty,
 * reports AIR with amount 0 and stays empty. Its meta holds only the damage.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private int damage;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        if (!type.isAir() && !type.isItem()) {
            throw new IllegalArgumentException(type + " isn't an item");
        }
        this.type = type;
        this.amount = amount;
        if (type.isAir() || amount <= 0) {
            empty();
        }
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        if (type == Material.AIR) {
            return;
        }
        this.amount = amount;
        if (amount <= 0) {
            empty();
        }
    }

    private void empty() {
        type = Material.AIR;
        amount = 0;
        damage = 0;
    }

    /** A copy of the meta, or null for an empty stack. Every meta is Damageable. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : new Meta(damage);
    }

    /** Applies the meta; false for an empty stack. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == Material.AIR) {
            return false;
        }
        damage = itemMeta instanceof Meta meta ? meta.damage : 0;
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** type, amount (when not 1) and damage (when set). */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Paper's serialize() also writes a data version "v" and keeps damage inside a "meta"
        // entry, not a top-level "damage" key.
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (damage > 0) {
            result.put("damage", damage);
        }
        return result;
    }

    /** The reverse of serialize(); IllegalArgumentException for a missing or unknown type. */
    public static ItemStack deserialize(Map<?, ?> args) {
        Object typeName = args.get("type");
        Material type = typeName == null ? null : Material.matchMaterial(typeName.toString());
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + typeName);
        }
        ItemStack stack = new ItemStack(type, args.get("amount") instanceof Number number ? number.intValue() : 1);
        if (args.get("damage") instanceof Number damage) {
            stack.setItemMeta(new Meta(damage.intValue()));
        }
        return stack;
    }

    private static final class Meta implements Damageable {
        private int damage;

        Meta(int damage) {
            setDamage(damage);
        }

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = Math.max(0, damage);
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            // Always empty in this stub; Paper returns the item's enchantments.
            return Map.of();
        }
    }
}
