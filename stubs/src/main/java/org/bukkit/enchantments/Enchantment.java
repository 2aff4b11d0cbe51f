// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

/** The plugin only reads the keys of an item's enchantments; the stand-in's items have none. */
public abstract class Enchantment implements Keyed {
}
