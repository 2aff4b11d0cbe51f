// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration;

import java.util.Set;
import org.bukkit.inventory.ItemStack;

/**
 * A tree of values addressed by dotted paths ("a.b.c").
 * getX(path) falls back to the root's defaults; getX(path, def) returns def for a missing key
 * or a value of the wrong type and never looks at the defaults.
 */
public interface ConfigurationSection {
    /** Own keys in insertion (file) order; deep adds nested paths after their parent. */
    Set<String> getKeys(boolean deep);

    /** A value here, defaults not consulted. */
    boolean isSet(String path);

    Object get(String path);

    /** Creates sections along the path; null removes the key. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    ItemStack getItemStack(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
