// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * What the server knows of one loaded plugin: its plugin.yml, where it came from (a jar or a
 * folder of classes), its data folder, its logger and whether it is enabled.
 */
public final class PluginInfo {
    private final StandInServer server;
    private final String name;
    private final String version;
    private final Path source;
    private final File dataFolder;
    private final ConsoleLogger logger;
    /** The command names and the permission defaults (node to true, false, op or not op) of plugin.yml. */
    final List<String> commands;
    final Map<String, String> permissionDefaults;
    URLClassLoader classLoader;
    JavaPlugin plugin;
    boolean enabled;

    PluginInfo(StandInServer server, String name, String version, Path source, File dataFolder,
               List<String> commands, Map<String, String> permissionDefaults) {
        this.server = server;
        this.name = name;
        this.version = version;
        this.source = source;
        this.dataFolder = dataFolder;
        this.logger = new ConsoleLogger(server, name);
        this.commands = commands;
        this.permissionDefaults = permissionDefaults;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The plugin jar, or the folder holding plugin.yml and the classes. */
    public Path getSource() {
        return source;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public InputStream openResource(String path) {
        return openResource(source, path);
    }

    /** A stream of a file inside a plugin jar or folder, or null when there is none. */
    static InputStream openResource(Path source, String path) {
        String entryName = path.replace('\\', '/');
        try {
            if (Files.isDirectory(source)) {
                Path file = source.resolve(entryName).normalize();
                if (!file.startsWith(source) || !Files.isRegularFile(file)) {
                    return null;
                }
                return new ByteArrayInputStream(Files.readAllBytes(file));
            }
            try (JarFile jar = new JarFile(source.toFile())) {
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null || entry.isDirectory()) {
                    return null;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        } catch (IOException exception) {
            // A read error throws here; JavaPlugin.getResource returns null instead.
            throw new UncheckedIOException("Could not read " + entryName + " from " + source, exception);
        }
    }
}
