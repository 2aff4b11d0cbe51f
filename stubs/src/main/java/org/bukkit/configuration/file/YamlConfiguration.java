// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML, block style; ItemStack values carry the "==" class key. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    /** Never throws: a missing file gives an empty configuration, a broken one too (and is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try {
            return load(Files.readString(file.toPath(), StandardCharsets.UTF_8), "Cannot load " + file);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    /** Never throws: broken contents give an empty configuration and are logged. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        StringWriter contents = new StringWriter();
        try (reader) {
            reader.transferTo(contents);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
            return new YamlConfiguration();
        }
        return load(contents.toString(), "Cannot load configuration from stream");
    }

    private static YamlConfiguration load(String contents, String failure) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
            if (loaded instanceof Map<?, ?> top) {
                fill(config, top);
            } else if (loaded != null) {
                throw new IllegalArgumentException("Top level is not a Map.");
            }
        } catch (RuntimeException e) {
            config.map.clear();
            LOGGER.log(Level.SEVERE, failure, e);
        }
        return config;
    }

    /** Nested maps become sections; a map with "==" naming ItemStack becomes an ItemStack. */
    private static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // Only ItemStack is rebuilt from a "==" map here, and maps inside lists stay plain;
            // the real class deserializes any registered serializable wherever it sits in the
            // tree.
            if (value instanceof Map<?, ?> map && isItemStack(map.get(TYPE_KEY))) {
                section.set(key, ItemStack.deserialize(map));
            } else if (value instanceof Map<?, ?> map) {
                fill(section.createSection(key), map);
            } else if (value != null) {
                section.set(key, value);
            }
        }
    }

    private static boolean isItemStack(Object alias) {
        return ItemStack.class.getName().equals(alias) || "ItemStack".equals(alias);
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

    /** Sections become nested maps (key order kept), serializables "==" maps. */
    private static Object toYaml(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof MemorySection section) {
            for (String key : section.getKeys(false)) {
                result.put(key, toYaml(section.get(key)));
            }
            return result;
        }
        // Serializables are turned into "==" maps only where they are section values, not inside
        // lists or nested maps; the real class's representer converts them anywhere.
        if (value instanceof ConfigurationSerializable serializable) {
            result.put(TYPE_KEY, serializable.getClass().getName());
            result.putAll(serializable.serialize());
            return result;
        }
        return value;
    }
}
