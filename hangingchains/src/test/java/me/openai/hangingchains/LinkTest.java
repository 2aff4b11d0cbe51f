/*
 * Tests how an anchor is picked with iron chains in hand, how the preview follows the look, and
 * what the second click does. A first click on an anchor selects it and draws preview segments. A
 * second click on a valid anchor stores the link in data.yml, draws the segments and clears the
 * preview. Other second clicks clear the selection, refuse with too-far or refuse with
 * already-exists. Each test checks the message sent, the chains left in hand and the stored and
 * drawn links.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Linking two anchors with a chain, and the answers to a second click. */
class LinkTest extends PluginTestSupport {
    /**
     * Steve holds 3 chains, and the stone under 0 65 0 is where the first test later stands him.
     */
    @BeforeEach
    void steveHoldsChains() {
        server.join("Steve");
        server.set(0, 64, 0, Material.STONE);
        server.hold("Steve", Material.IRON_CHAIN, 3);
    }

    /**
     * Locations as strings, so a whole preview can be compared before and after a change of look.
     */
    List<String> previewLocations() {
        return displays("preview_segment").stream().map(e -> e.getLocation().toString()).collect(Collectors.toList());
    }

    int chainsInHand() {
        return server.getKnownPlayer("Steve").getInventory().getItemInMainHand().getAmount();
    }

    @Test
    void linkTwoFencesDrawsSegmentsAndTakesOneChain() {
        server.set(2, 65, 0, Material.OAK_FENCE);
        server.set(7, 65, 3, Material.OAK_FENCE);

        server.click("Steve", 2, 65, 0);
        assertEquals(message("first-point"), lastMessage("Steve"));
        List<String> preview = previewLocations();
        assertFalse(preview.isEmpty());
        // Turning Steve to yaw 90 and pitch 30, then ticking, must move the preview segments.
        server.tp("Steve", 0.5, 65, 0.5, 90, 30);
        server.tick(4);
        assertNotEquals(preview, previewLocations(), "the preview follows the look");

        server.click("Steve", 7, 65, 3);
        assertEquals(message("link-created"), lastMessage("Steve"));
        // In survival one chain is taken, 3 to 2.
        assertEquals(2, chainsInHand());
        String id = storedLinks().iterator().next();
        ConfigurationSection link = YamlConfiguration.loadConfiguration(dataFile("data.yml")).getConfigurationSection("chains." + id);
        // Both ends are stored with the block coordinates of the fences and the chain's material
        // name.
        assertEquals(List.of("IRON_CHAIN", 2, 65, 0, 7, 65, 3), List.of(link.getString("material"), link.getInt("first.x"),
                link.getInt("first.y"), link.getInt("first.z"), link.getInt("second.x"), link.getInt("second.y"), link.getInt("second.z")));
        List<Entity> segments = displays("segment");
        long hitboxes = segments.stream().filter(e -> e instanceof Interaction).count();
        // One Interaction hitbox per segment, matching the segment_count stored on a segment
        // display.
        assertEquals(segments.get(0).getPersistentDataContainer().get(key("segment_count"), PersistentDataType.INTEGER).longValue(), hitboxes);
        assertTrue(segments.size() > hitboxes, "chain displays besides the hitboxes");
        assertEquals(Set.of(id), drawnLinks());
        assertEquals(List.of(), displays("preview_segment"));
    }

    @Test
    void sameAnchorTwiceOrBreakingTheFirstAnchorClearsTheSelection() {
        server.set(2, 65, 0, Material.OAK_FENCE);
        server.click("Steve", 2, 65, 0);
        // A second click on the same anchor clears the selection instead of linking it to itself.
        server.click("Steve", 2, 65, 0);
        assertEquals(message("selection-cleared"), lastMessage("Steve"));
        assertEquals(List.of(), displays("preview_segment"));

        server.click("Steve", 2, 65, 0);
        assertEquals(message("first-point"), lastMessage("Steve"));
        // Breaking the selected anchor clears the selection within a few ticks and takes no chain.
        server.breakBlock("Steve", 2, 65, 0);
        server.tick(4);
        assertEquals(message("selection-cleared"), lastMessage("Steve"));
        assertEquals(List.of(), displays("preview_segment"));
        assertEquals(3, chainsInHand());
    }

    @Test
    void tooFarKeepsTheFirstPointAndCreativeKeepsTheChain() {
        // The anchors at x 0 and 13 are 13 blocks apart and refused; x 12 is accepted, so the
        // limit lies between 12 and 13 blocks.
        server.set(0, 65, 5, Material.OAK_FENCE);
        server.set(13, 65, 5, Material.OAK_FENCE);
        server.set(12, 65, 5, Material.OAK_FENCE);

        server.click("Steve", 0, 65, 5);
        server.click("Steve", 13, 65, 5);
        assertEquals(message("too-far"), lastMessage("Steve"));
        server.mode("Steve", GameMode.CREATIVE);
        // No new first click is needed, so a too-far click keeps the first point; in creative mode
        // all 3 chains stay in hand.
        server.click("Steve", 12, 65, 5);
        assertEquals(message("link-created"), lastMessage("Steve"));
        assertEquals(1, storedLinks().size());
        assertEquals(3, chainsInHand());
    }

    @Test
    void alreadyLinkedPairIsRefusedInBothClickOrders() {
        // Fences, walls, iron bars and lightning rods all serve as anchors here.
        server.hold("Steve", Material.IRON_CHAIN, 8);
        server.set(3, 65, 3, Material.OAK_FENCE);
        server.set(6, 65, 3, Material.COBBLESTONE_WALL);
        server.set(3, 68, 3, Material.IRON_BARS);
        server.set(3, 65, 6, Material.LIGHTNING_ROD);
        // One partner per axis, so each coordinate of BlockKey's order decides a pair key.
        for (int[] partner : new int[][] {{6, 65, 3}, {3, 68, 3}, {3, 65, 6}}) {
            // Each pair is linked once, then refused both with the partner clicked first and with
            // 3 65 3 clicked first.
            server.click("Steve", 3, 65, 3);
            server.click("Steve", partner[0], partner[1], partner[2]);
            assertEquals(message("link-created"), lastMessage("Steve"));
            server.click("Steve", partner[0], partner[1], partner[2]);
            server.click("Steve", 3, 65, 3);
            assertEquals(message("already-exists"), lastMessage("Steve"));
            server.click("Steve", 3, 65, 3);
            server.click("Steve", partner[0], partner[1], partner[2]);
            assertEquals(message("already-exists"), lastMessage("Steve"));
        }
        // Three links take 3 of 8 chains; the refused clicks take none.
        assertEquals(3, storedLinks().size());
        assertEquals(5, chainsInHand());
    }
}
