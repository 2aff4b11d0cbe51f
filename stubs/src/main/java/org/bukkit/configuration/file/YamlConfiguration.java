// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML, block style; ConfigurationSerializable values carry the "==" class key. */
public class YamlConfiguration extends FileConfiguration {
    /** The key naming the class of a serialised object. */
    public static final String TYPE_KEY = "==";

    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    public YamlConfiguration() {
    }

    /** Never throws for a missing or broken file: the result is then empty (a broken file is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            config.map.clear();
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Never throws for broken contents: the result is then empty and the error is logged. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            config.map.clear();
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setAllowUnicode(true);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        String dump = yaml.dump(toYaml(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
        Object loaded;
        try {
            loaded = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> top)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            fill(this, top);
        } catch (IllegalArgumentException e) {
            map.clear();
            throw new InvalidConfigurationException("Could not deserialize object: " + e.getMessage(), e);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = fromYaml(entry.getValue());
            if (value instanceof Map<?, ?> nested) {
                fill(section.createSection(key), nested);
            } else if (value != null) {
                section.set(key, value);
            }
        }
    }

    /** Turns "==" maps (at any depth) into objects; other maps stay maps. */
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
            }
            if (converted.get(TYPE_KEY) instanceof String alias) {
                Object object = deserialize(alias, converted);
                if (object != null) {
                    return object;
                }
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>(list.size());
            for (Object element : list) {
                converted.add(fromYaml(element));
            }
            return converted;
        }
        return value;
    }

    /** The object named by alias, or null when no such serializable class exists. */
    private static Object deserialize(String alias, Map<String, Object> values) {
        Map<String, Object> args = new LinkedHashMap<>(values);
        args.remove(TYPE_KEY);
        if (alias.equals(ItemStack.class.getName()) || alias.equals("ItemStack")) {
            return ItemStack.deserialize(args);
        }
        Class<?> type;
        try {
            type = Class.forName(alias, true, YamlConfiguration.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (!ConfigurationSerializable.class.isAssignableFrom(type)) {
            return null;
        }
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = type.getMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
                        return method.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next form
                }
            }
            Constructor<?> constructor = type.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalArgumentException("Could not deserialize " + alias + ": " + cause, cause);
        }
    }

    /** Sections become nested maps (key order kept), serializables "==" maps. */
    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                result.put(entry.getKey(), toYaml(entry.getValue()));
            }
            return result;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(TYPE_KEY, serializable.getClass().getName());
            for (Map.Entry<String, Object> entry : serializable.serialize().entrySet()) {
                result.put(entry.getKey(), toYaml(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                result.put(String.valueOf(entry.getKey()), toYaml(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> result = new ArrayList<>();
            for (Object element : iterable) {
                result.add(toYaml(element));
            }
            return result;
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value.toString();
    }
}
