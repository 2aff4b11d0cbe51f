package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder with the plugin loaded from its plugin.yml in
 * target/classes, as the server loads a plugin jar, and stops it after each test.
 */
abstract class PluginTestSupport {
    /**
     * Holds plugin.yml and the bundled lang files; message() reads ru.yml from here.
     */
    static final Path PLUGIN = Path.of("target", "classes");

    @TempDir
    Path workDir;

    StandInServer server;

    @BeforeEach
    void startServer() {
        // Every test gets a new TempDir, so config.yml and data.yml start from the defaults.
        server = StandInServer.start(workDir, List.of(PLUGIN), null);
    }

    @AfterEach
    void stopServer() {
        // A test may already have stopped or replaced the server. Errors are checked on whichever
        // server is current.
        if (server.isRunning()) {
            server.stop();
        }
        assertEquals(List.of(), server.getErrors(), "errors in the plugin");
    }

    static NamespacedKey key(String name) {
        // Entities without a key under this namespace give null on lookup.
        return new NamespacedKey("hangingchains", name);
    }

    /** The bundled text of a message key in the default language (ru). */
    static String message(String key) {
        return YamlConfiguration.loadConfiguration(new File("target/classes/lang/ru.yml")).getString("messages." + key);
    }

    File dataFile(String name) {
        return workDir.resolve("plugins/HangingChains/" + name).toFile();
    }

    /** Managed entities of one display_type, in spawn order. */
    List<Entity> displays(String displayType) {
        // Entities without display_type give null, which equals() rejects. Sorting by entity id
        // gives spawn order, so get(0) is the earliest.
        return server.getWorld().getEntities().stream()
                .filter(entity -> displayType.equals(entity.getPersistentDataContainer().get(key("display_type"), PersistentDataType.STRING)))
                .sorted(Comparator.comparingInt(Entity::getEntityId))
                .collect(Collectors.toList());
    }

    /** Steve links two fences placed at the given blocks with one chain. */
    void link(int x1, int y1, int z1, int x2, int y2, int z2) {
        server.set(x1, y1, z1, Material.OAK_FENCE);
        server.set(x2, y2, z2, Material.OAK_FENCE);
        // A single chain; in survival it is used up by the link.
        server.hold("Steve", Material.IRON_CHAIN, 1);
        server.click("Steve", x1, y1, z1);
        server.click("Steve", x2, y2, z2);
    }

    /** The last message the player received, or null. */
    String lastMessage(String player) {
        List<String> messages = server.getKnownPlayer(player).getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The ids of the links stored in data.yml. */
    Set<String> storedLinks() {
        ConfigurationSection chains = YamlConfiguration.loadConfiguration(dataFile("data.yml")).getConfigurationSection("chains");
        // With no chains section, because no links exist or the file was emptied, this gives an
        // empty set instead of null.
        return chains == null ? Set.of() : chains.getKeys(false);
    }

    /** The link ids of the drawn chain segments. */
    Set<String> drawnLinks() {
        // Several displays share one link id; the set keeps one entry per link.
        return displays("segment").stream()
                .map(entity -> entity.getPersistentDataContainer().get(key("link_id"), PersistentDataType.STRING)).collect(Collectors.toSet());
    }
}
