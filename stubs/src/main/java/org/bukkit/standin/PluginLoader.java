// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
        InputStream in = PluginInfo.openResource(path, "plugin.yml");
        if (in == null) {
            throw new IOException(path + " has no plugin.yml");
        }
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        String name = description.getString("name");
        String main = description.getString("main");
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+") || main == null || main.isBlank()) {
            throw new IOException("plugin.yml of " + path + " must name the plugin and its main class");
        }
        // Spaces stay in the name here; Bukkit turns them into underscores, so its folder differs.
        File dataFolder = server.getWorkDir().resolve("plugins").resolve(name).toFile();
        ConfigurationSection commands = description.getConfigurationSection("commands");
        // A missing version becomes "unknown"; Bukkit's PluginDescriptionFile rejects such a
        // plugin.
        PluginInfo info = new PluginInfo(server, name, description.getString("version", "unknown"), path, dataFolder,
                commands == null ? List.of() : new ArrayList<>(commands.getKeys(false)), readPermissions(description));

        URLClassLoader loader = new URLClassLoader(name, new URL[] {path.toUri().toURL()}, PluginLoader.class.getClassLoader());
        info.classLoader = loader;
        try {
            Class<? extends JavaPlugin> mainClass = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
            PENDING.set(info);
            try {
                info.plugin = mainClass.getDeclaredConstructor().newInstance();
                return info;
            } finally {
                PENDING.remove();
            }
        } catch (InvocationTargetException exception) {
            loader.close();
            throw new IOException("The constructor of " + main + " failed", exception.getCause());
        } catch (ReflectiveOperationException | ClassCastException exception) {
            loader.close();
            throw new IOException("Cannot create main class " + main + " of " + name + ": " + exception, exception);
        }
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
