// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Follows Paper's rules: a stack whose amount drops to 0 (or an AIR stack) is empty,
 * reports AIR with amount 0 and stays empty.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private Meta meta;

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

    /** True for AIR and for a stack whose amount dropped to 0. */
    public boolean isEmpty() {
        return type == Material.AIR;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        if (isEmpty()) {
            return;
        }
        this.amount = amount;
        if (amount <= 0) {
            empty();
        }
    }

    /** A copy of the meta, or null for an empty stack. Every meta is Damageable. */
    public ItemMeta getItemMeta() {
        if (isEmpty()) {
            return null;
        }
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean hasItemMeta() {
        return !isEmpty() && meta != null && !meta.isDefault();
    }

    /** Applies a copy of the meta; null clears it. False for an empty stack. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (isEmpty()) {
            return false;
        }
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof Meta given)) {
            throw new IllegalArgumentException("Unknown meta " + itemMeta.getClass().getName());
        }
        meta = given.isDefault() ? null : given.clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && metaOrDefault().equals(other.metaOrDefault());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrDefault());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        String text = "ItemStack{" + type + " x " + amount;
        if (hasItemMeta()) {
            text += ", " + meta;
        }
        return text + "}";
    }

    /** type, amount (when not 1), damage (when set) and enchantments by key. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            if (meta.damage > 0) {
                result.put("damage", meta.damage);
            }
            if (!meta.enchants.isEmpty()) {
                Map<String, Object> enchants = new LinkedHashMap<>();
                for (Map.Entry<Enchantment, Integer> entry : meta.enchants.entrySet()) {
                    enchants.put(entry.getKey().getKey().toString(), entry.getValue());
                }
                result.put("enchantments", enchants);
            }
        }
        return result;
    }

    /** The reverse of serialize(); IllegalArgumentException for a missing or unknown type. */
    public static ItemStack deserialize(Map<String, Object> args) {
        Object typeName = args.get("type");
        Material type = typeName == null ? null : Material.matchMaterial(typeName.toString());
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + typeName);
        }
        int amount = args.get("amount") instanceof Number number ? number.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (stack.isEmpty()) {
            return stack;
        }
        Meta itemMeta = new Meta();
        if (args.get("damage") instanceof Number damage) {
            itemMeta.setDamage(damage.intValue());
        }
        if (args.get("enchantments") instanceof Map<?, ?> enchants) {
            for (Map.Entry<?, ?> entry : enchants.entrySet()) {
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(entry.getKey())));
                if (enchantment == null) {
                    throw new IllegalArgumentException("Unknown enchantment: " + entry.getKey());
                }
                if (entry.getValue() instanceof Number level) {
                    itemMeta.addEnchant(enchantment, level.intValue(), true);
                }
            }
        }
        stack.setItemMeta(itemMeta);
        return stack;
    }

    private void empty() {
        type = Material.AIR;
        amount = 0;
        meta = null;
    }

    private Meta metaOrDefault() {
        return meta == null ? new Meta() : meta;
    }

    private static final class Meta implements Damageable {
        private int damage;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

        boolean isDefault() {
            return damage == 0 && enchants.isEmpty();
        }

        @Override
        public boolean hasDamage() {
            return damage > 0;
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
        public boolean hasEnchants() {
            return !enchants.isEmpty();
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
        }

        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            if (enchantment == null) {
                throw new IllegalArgumentException("Enchantment cannot be null");
            }
            if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
                return false;
            }
            Integer previous = enchants.put(enchantment, level);
            return previous == null || previous != level;
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.enchants = new LinkedHashMap<>(enchants);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Meta other && damage == other.damage && enchants.equals(other.enchants);
        }

        @Override
        public int hashCode() {
            return 31 * damage + enchants.hashCode();
        }

        @Override
        public String toString() {
            Map<String, Integer> byKey = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> byKey.put(enchantment.getKey().toString(), level));
            return "meta{damage=" + damage + ", enchants=" + byKey + "}";
        }
    }
}
