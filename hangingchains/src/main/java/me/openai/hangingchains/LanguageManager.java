/*
 * Loads chat messages from a per-language YAML file in the plugin's lang folder and hands them out
 * with '&' color codes translated. load first copies each bundled language file into the data
 * folder if it is not there yet, then reads the configured language code and falls back to ru when
 * that file is absent. message only returns translations after load has run; before that it echoes
 * the key.
 */
package me.openai.hangingchains;

import java.io.File;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageManager {

    private final JavaPlugin plugin;
    private FileConfiguration langConfig;
    private String languageCode = "ru";

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists() && !langFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create lang folder.");
        }

        saveLangIfMissing("ru.yml");
        saveLangIfMissing("en.yml");
        saveLangIfMissing("de.yml");
        saveLangIfMissing("es.yml");
        saveLangIfMissing("tt.yml");
        saveLangIfMissing("kk.yml");

        // Lowercasing with Locale.ROOT makes a setting such as "EN" map to en.yml whatever the
        // server's default locale is.
        this.languageCode = plugin.getConfig().getString("language", "ru").toLowerCase(Locale.ROOT);
        File langFile = new File(langFolder, languageCode + ".yml");
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + languageCode + ".yml not found. Falling back to ru.yml");
            languageCode = "ru";
            langFile = new File(langFolder, "ru.yml");
        }

        this.langConfig = YamlConfiguration.loadConfiguration(langFile);
    }

    public String message(String key) {
        if (langConfig == null) {
            return key;
        }
        // A missing entry returns the key itself, so untranslated keys show up as their names.
        String value = langConfig.getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    public String getLanguageCode() {
        return languageCode;
    }

    private void saveLangIfMissing(String fileName) {
        File target = new File(plugin.getDataFolder(), "lang/" + fileName);
        // The exists check leaves files already on disk, including edited ones, as they are.
        if (!target.exists()) {
            plugin.saveResource("lang/" + fileName, false);
        }
    }
}
