// Stand-in for the Paper server API (org.bukkit.plugin.java), not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.PluginInfo;
import org.bukkit.standin.PluginLoader;

/**
 * Base class of a plugin's main class. It must be created by the stand-in's {@link PluginLoader},
 * which hands it its name, jar (or classes folder) and data folder {@code plugins/<name>/}.
 */
public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    private final PluginInfo info;
    private final File configFile;
    private FileConfiguration newConfig;

    protected JavaPlugin() {
        PluginInfo pending = PluginLoader.claimPending();
        if (pending == null) {
            throw new IllegalStateException("JavaPlugin " + getClass().getName()
                    + " can only be created by the stand-in server's plugin loader");
        }
        this.info = pending;
        this.configFile = new File(pending.getDataFolder(), "config.yml");
    }

    @Override
    public final String getName() {
        return info.getName();
    }

    public final File getDataFolder() {
        return info.getDataFolder();
    }

    public final Server getServer() {
        return info.getServer();
    }

    @Override
    public final Logger getLogger() {
        return info.getLogger();
    }

    @Override
    public final boolean isEnabled() {
        return info.isEnabled();
    }

    /** config.yml from the data folder, with the jar's config.yml as defaults; read once and kept. */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a resource of the jar into the data folder, creating folders as needed.
     *
     * @throws IllegalArgumentException when the jar has no such resource
     */
    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + info.getSource());
        }
        File outFile = new File(getDataFolder(), resourcePath);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    /** A stream of a resource in the plugin's jar (or classes folder), or null when it has none. */
    public InputStream getResource(String filename) {
        return info.openResource(filename);
    }

    /** The command of that name declared by this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Unlike Paper, the name isn't lower-cased and no "<plugin>:<name>" form is tried when
        // another plugin owns the plain name.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return info.getName() + " v" + info.getVersion();
    }
}
