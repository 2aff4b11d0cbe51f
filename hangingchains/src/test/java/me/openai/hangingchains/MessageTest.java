/*
 * Checks the order in which message() looks for a text: the language file on disk, then the
 * bundled file for that language, then the messages section of config.yml, then a missing-message
 * text naming the key. Each step is set up by editing the on-disk files and reloading.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Messages in the configured language, with the fallbacks of HangingChainsPlugin.message(). */
class MessageTest extends PluginTestSupport {
    @Test
    void messageFallsBackFromTheDiskFileToTheBundledLanguageThenConfigThenMissingText() throws IOException {
        // ' DE ' with spaces and upper case still selects de; custom-key exists only in
        // config.yml.
        Files.writeString(dataFile("config.yml").toPath(), "language: ' DE '\nmessages:\n  custom-key: from config\n");
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(dataFile("lang/de.yml"));
        // first-point is changed on disk and link-created is deleted there, so the second click
        // has to fall back to the bundled de.yml.
        disk.set("messages.first-point", "§aDISK");
        disk.set("messages.link-created", null);
        disk.save(dataFile("lang/de.yml"));
        server.command("chains reload");

        server.join("Steve");
        server.set(2, 65, 0, Material.OAK_FENCE);
        server.set(6, 65, 0, Material.OAK_FENCE);
        server.hold("Steve", Material.IRON_CHAIN, 1);
        server.click("Steve", 2, 65, 0);
        assertEquals("§aDISK", lastMessage("Steve"));
        server.click("Steve", 6, 65, 0);
        assertEquals(YamlConfiguration.loadConfiguration(new File("target/classes/lang/de.yml")).getString("messages.link-created"),
                lastMessage("Steve"));

        // No bundled file lacks a key the plugin sends, so the last two steps are reached through message() itself.
        HangingChainsPlugin plugin = (HangingChainsPlugin) server.getPlugin("HangingChains");
        assertEquals("from config", plugin.message("custom-key"));
        assertEquals("§cMissing message: no-such-key", plugin.message("no-such-key"));
    }
}
