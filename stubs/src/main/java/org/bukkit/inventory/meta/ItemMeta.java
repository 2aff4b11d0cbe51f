// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {
    boolean hasEnchants();

    /** A copy: enchantment to level. */
    Map<Enchantment, Integer> getEnchants();

    /** Returns true when the meta changed; a level above the maximum needs ignoreLevelRestriction. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    ItemMeta clone();
}
