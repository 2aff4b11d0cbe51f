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
    private final ConfigurationSection parent;
    private final String path;
    private final String name;

    /** The root section; only for a Configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        if (parent == null || name == null) {
            throw new IllegalArgumentException("Parent and name cannot be null");
        }
        this.root = parent.getRoot();
        this.parent = parent;
        this.name = name;
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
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
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collectValues(this, "", deep, values);
        return values;
    }

    private static void collectValues(MemorySection section, String prefix, boolean deep, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            values.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectValues(child, key + ".", true, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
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
                return def;
            }
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object existing = section.map.get(parts[i]);
            if (existing instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                MemorySection child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
                section = child;
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            if (!last && section.map.get(parts[i]) instanceof MemorySection child) {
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
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else if (value instanceof ConfigurationSection nestedSection) {
                section.createSection(key, nestedSection.getValues(false));
            } else {
                section.set(key, value);
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, isScalar(def) ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean def && def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number def ? def.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number def ? def.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack def ? def : null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, null) instanceof ItemStack value ? value : def;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section at the path; one only in the defaults is created here (empty) and returned. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** The value at this section's path + path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        String fullPath = this.path.isEmpty() ? path : this.path + "." + path;
        return defaults.get(fullPath);
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
