// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment UNBREAKING = register("unbreaking", 3);

    public abstract int getMaxLevel();

    /** The enchantment with that key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    private static Enchantment register(String key, int maxLevel) {
        Enchantment enchantment = new Simple(NamespacedKey.minecraft(key), maxLevel);
        BY_KEY.put(enchantment.getKey(), enchantment);
        return enchantment;
    }

    private static final class Simple extends Enchantment {
        private final NamespacedKey key;
        private final int maxLevel;

        private Simple(NamespacedKey key, int maxLevel) {
            this.key = key;
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }
}
