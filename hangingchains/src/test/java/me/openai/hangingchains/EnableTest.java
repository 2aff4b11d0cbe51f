/*
 * Checks what enabling the plugin writes to its data folder, that disabling saves the links so a
 * restart draws them again, and how the language setting picks the messages. The local restart()
 * checks the stopped server for errors before the test moves on to the new one.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** Enable and disable; the defaults on disk and the configured language. */
class EnableTest extends PluginTestSupport {
    /**
     * The AfterEach check only sees the server that replaces this one, so errors from before the
     * restart are checked here.
     */
    void restart() {
        StandInServer stopped = server;
        server = server.restart();
        assertEquals(List.of(), stopped.getErrors(), "errors in the plugin before the restart");
    }

    @Test
    void enableWritesDefaultsAndRestartDrawsStoredLinksAgain() throws IOException {
        // The first enable writes the config, an empty data file and each bundled language file.
        for (String file : List.of("config.yml", "data.yml", "lang/ru.yml", "lang/en.yml", "lang/de.yml", "lang/es.yml", "lang/tt.yml", "lang/kk.yml")) {
            assertTrue(dataFile(file).isFile(), file);
        }
        assertTrue(server.getOutput().contains("[HangingChains] HangingChains enabled."));

        server.join("Steve");
        link(2, 65, 0, 8, 65, 0);
        Set<String> links = storedLinks();
        int drawn = displays("segment").size();
        // Emptied on disk while running: only the save on disable can bring the link back.
        Files.writeString(dataFile("data.yml").toPath(), "");

        // The restart disables the plugin, which saves the link, and enables it again, which draws
        // the same number of segments.
        restart();
        assertEquals(links, storedLinks());
        assertEquals(links, drawnLinks());
        assertEquals(drawn, displays("segment").size());
    }

    @Test
    void configuredLanguageSelectsMessagesAndAnUnknownOneFallsBackToRussian() throws IOException {
        // With language en, a first-point click answers in English.
        Files.writeString(dataFile("config.yml").toPath(), "language: en\n");
        restart();
        server.join("Steve");
        server.set(2, 65, 0, Material.OAK_FENCE);
        server.hold("Steve", Material.IRON_CHAIN, 1);
        server.click("Steve", 2, 65, 0);
        assertEquals("§aFirst point selected. Now click the second point.", lastMessage("Steve"));

        // An unknown language logs a warning, and messages then come from ru.yml, the same text
        // that message() reads.
        Files.writeString(dataFile("config.yml").toPath(), "language: xx\n");
        server.command("chains reload");
        assertTrue(server.getOutput().contains("[HangingChains] WARNING: Unknown language 'xx'. Falling back to ru."));
        server.click("Steve", 2, 65, 0);
        assertEquals(message("first-point"), lastMessage("Steve"));
    }
}
