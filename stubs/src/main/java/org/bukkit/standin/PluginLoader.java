// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads a plugin from a jar or from a folder that holds plugin.yml and the classes: reads
 * plugin.yml, then creates the main class in a class loader of its own whose parent is the
 * stand-in's class loader.
 */
public final class PluginLoader {
    private static final ThreadLocal<PluginInfo> PENDING = new ThreadLocal<>();

    private PluginLoader() {
    }

    /**
     * Called by the JavaPlugin constructor: the description of the plugin being created, or null
     * when no plugin is being loaded on this thread. It can be taken once.
     */
    public static PluginInfo claimPending() {
        PluginInfo info = PENDING.get();
        PENDING.remove();
        return info;
    }

    static PluginInfo load(StandInServer server, Path source) throws IOException {
        Path path = source.toAbsolutePath().normalize();
        if (!Files.exists(path)) {
            throw new IOException(path + " does not exist");
        }
        YamlConfiguration description = readDescription(path);
        String name = description.getString("name");
        String main = description.getString("main");
        if (name == null || name.isBlank() || main == null || main.isBlank()) {
            throw new IOException("plugin.yml of " + path + " must name the plugin and its main class");
        }
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IOException("Invalid plugin name '" + name + "' in " + path);
        }
        File dataFolder = server.getWorkDir().resolve("plugins").resolve(name).toFile();
        PluginInfo info = new PluginInfo(server, name, description.getString("version", "unknown"), main, path,
                dataFolder, readCommands(description), readPermissions(description));

        URLClassLoader loader = new URLClassLoader(name, new URL[] {path.toUri().toURL()},
                PluginLoader.class.getClassLoader());
        info.setClassLoader(loader);
        try {
            Class<? extends JavaPlugin> mainClass = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
            Constructor<? extends JavaPlugin> constructor = mainClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            PENDING.set(info);
            try {
                info.setPlugin(constructor.newInstance());
                return info;
            } finally {
                PENDING.remove();
            }
        } catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | InstantiationException
                 | IllegalAccessException exception) {
            loader.close();
            throw new IOException("Cannot create main class " + main + " of " + name + ": " + exception, exception);
        } catch (InvocationTargetException exception) {
            loader.close();
            throw new IOException("The constructor of " + main + " failed", exception.getCause());
        }
    }

    private static YamlConfiguration readDescription(Path path) throws IOException {
        InputStream in;
        if (Files.isDirectory(path)) {
            Path file = path.resolve("plugin.yml");
            in = Files.isRegularFile(file) ? Files.newInputStream(file) : null;
        } else {
            in = PluginInfo.openResource(path, "plugin.yml");
        }
        if (in == null) {
            throw new IOException(path + " has no plugin.yml");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        }
    }

    private static Map<String, Map<String, Object>> readCommands(YamlConfiguration description) {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section == null) {
            return commands;
        }
        for (String command : section.getKeys(false)) {
            ConfigurationSection settings = section.getConfigurationSection(command);
            commands.put(command, settings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(settings.getValues(false)));
        }
        return commands;
    }

    /**
     * Permission nodes and their defaults. The nodes hold dots, which YamlConfiguration turns into
     * nested sections, so a node is any path under "permissions" that has a default, a
     * description or children.
     */
    private static Map<String, String> readPermissions(YamlConfiguration description) {
        Map<String, String> defaults = new LinkedHashMap<>();
        ConfigurationSection section = description.getConfigurationSection("permissions");
        if (section == null) {
            return defaults;
        }
        for (String path : section.getKeys(true)) {
            for (String suffix : new String[] {".default", ".description", ".children"}) {
                if (path.endsWith(suffix) && path.length() > suffix.length()) {
                    String node = path.substring(0, path.length() - suffix.length());
                    Object value = section.get(node + ".default");
                    defaults.put(node.toLowerCase(Locale.ROOT), value == null ? "op" : value.toString().toLowerCase(Locale.ROOT));
                }
            }
        }
        return defaults;
    }
}
