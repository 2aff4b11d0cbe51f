// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {
    /** A copy: enchantment to level. */
    Map<Enchantment, Integer> getEnchants();
}
