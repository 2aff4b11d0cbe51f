// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    private final Configuration root;
    private final String path;

    /** The root section of a Configuration. */
    protected MemorySection() {
        // A root section built this way that is not a Configuration fails here with
        // ClassCastException, where the real class throws IllegalStateException.
        this.root = (Configuration) this;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectKeys(child, key + ".", true, keys);
            }
        }
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : getDefault(path);
    }

    /** The value at the path in this tree (not in the defaults), or null. */
    private Object find(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = section.createSection(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** A new empty section at the path, replacing what was there. */
    public MemorySection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length; i++) {
            if (i < parts.length - 1 && section.map.get(parts[i]) instanceof MemorySection child) {
                section = child;
            } else {
                MemorySection child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
                section = child;
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        // A default that is a list or a section gives null here, where the real class falls back
        // to that default's toString().
        return getString(path, isScalar(def) ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = find(path);
        // Only strings, numbers and booleans count here; the real class returns toString() of any
        // non-null value, so a list or section gives its text there but def here.
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean def && def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number def ? def.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return find(path) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number def ? def.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return find(path) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack value ? value : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section at the path; one only in the defaults is created here (empty) and returned. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** The value at this section's path + path in the root's defaults, or null. */
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
