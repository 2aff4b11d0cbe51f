/*
 * Tests /chains reload: an op's reload rereads config.yml and data.yml from disk and redraws the
 * stored links, a non-op is refused, other arguments print the usage, the console may reload, and
 * tab completion offers only reload.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /chains reload. */
class ReloadCommandTest extends PluginTestSupport {
    @BeforeEach
    void steveJoins() {
        server.join("Steve");
    }

    @Test
    void reloadRereadsConfigAndDataFromDisk() throws IOException {
        // Steve is made op so the reload is allowed.
        server.op("Steve");
        for (int[] at : new int[][] {{2, 65, 0}, {6, 65, 0}, {2, 65, 4}, {6, 65, 4}}) {
            server.set(at[0], at[1], at[2], Material.OAK_FENCE);
        }
        server.hold("Steve", Material.IRON_CHAIN, 1);
        server.click("Steve", 2, 65, 0);
        server.click("Steve", 6, 65, 0);
        // data.yml is replaced by one link, disk-link, between the other two fences, so the link
        // made in game is gone after the reload.
        Files.writeString(dataFile("data.yml").toPath(), "chains:\n  disk-link:\n    world: world\n    material: IRON_CHAIN\n"
                + "    first: {x: 2, y: 65, z: 4}\n    second: {x: 6, y: 65, z: 4}\n");
        // With require-sneak-to-remove off, a shears click without sneaking removes disk-link,
        // which shows both files were reread.
        Files.writeString(dataFile("config.yml").toPath(), "require-sneak-to-remove: false\n");

        server.command("Steve", "chains reload");
        assertEquals(message("reloaded"), lastMessage("Steve"));
        assertEquals(Set.of("disk-link"), drawnLinks());
        server.hold("Steve", Material.SHEARS, 1);
        server.click("Steve", 2, 65, 4);
        assertEquals(message("removed"), lastMessage("Steve"));
    }

    @Test
    void reloadNeedsAdminOtherArgumentsPrintUsageAndTabOffersReload() {
        // Steve has not been made op in this test.
        server.command("Steve", "chains reload");
        assertEquals(message("no-permission"), lastMessage("Steve"));
        server.command("Steve", "chains");
        assertEquals("§e/chains reload", lastMessage("Steve"));
        // The console runs the command, and the argument is matched regardless of case.
        server.command("chains RELOAD");
        List<String> console = server.getConsoleSender().getMessages();
        assertEquals(message("reloaded"), console.get(console.size() - 1));

        // Completes a partial argument in any case, and offers nothing for an unknown argument or
        // after reload.
        assertEquals(List.of("reload"), server.tabComplete(server.getKnownPlayer("Steve"), "chains RE"));
        assertEquals(List.of(), server.tabComplete(server.getKnownPlayer("Steve"), "chains x"));
        assertEquals(List.of(), server.tabComplete(server.getKnownPlayer("Steve"), "chains reload "));
    }
}
