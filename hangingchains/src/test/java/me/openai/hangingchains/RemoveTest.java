/*
 * Checks how chain links come off again: setup puts fences at 2 65 0 (A), 6 65 0 (B) and 6 65 4
 * (C), links A-B and B-C by clicking with two iron chains, then hands Steve shears. One test
 * removes every link at B with sneaking shears; the other breaks fence A and checks that only A-B
 * goes. Dropped Item entities show that each removed link gives back one chain.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shears on an anchor, and breaking an anchor. Links A-B and B-C, B at 6 65 0. */
class RemoveTest extends PluginTestSupport {
    @BeforeEach
    void twoLinksOnOneFence() {
        server.join("Steve");
        server.set(2, 65, 0, Material.OAK_FENCE);
        server.set(6, 65, 0, Material.OAK_FENCE);
        server.set(6, 65, 4, Material.OAK_FENCE);
        server.hold("Steve", Material.IRON_CHAIN, 2);
        server.click("Steve", 2, 65, 0);
        // The first click on B ends the link from A; the second starts a new one from B that the
        // click on C ends.
        server.click("Steve", 6, 65, 0);
        server.click("Steve", 6, 65, 0);
        server.click("Steve", 6, 65, 4);
        assertEquals(2, storedLinks().size());
        server.hold("Steve", Material.SHEARS, 1);
    }

    /**
     * Collects the material name of every Item entity in the world, which here are only the chains
     * dropped by removal.
     */
    List<String> droppedItems() {
        return server.getWorld().getEntities().stream().filter(e -> e instanceof Item)
                .map(e -> ((Item) e).getItemStack().getType().name()).collect(Collectors.toList());
    }

    @Test
    void sneakingShearsOnAnAnchorRemoveEveryLinkAndDropTheChains() {
        // Without sneaking, shears on an anchor leave both links in place and send nothing new, so
        // the last message is still the one from setup.
        assertFalse(server.click("Steve", 6, 65, 0).isCancelled());
        assertEquals(message("link-created"), lastMessage("Steve"));
        assertEquals(2, storedLinks().size());

        server.sneak("Steve", true);
        server.click("Steve", 6, 65, 0);
        assertEquals(message("removed"), lastMessage("Steve"));
        assertEquals(Set.of(), storedLinks());
        assertEquals(List.of(), displays("segment"));
        assertEquals(List.of("IRON_CHAIN", "IRON_CHAIN"), droppedItems());

        // A second sneaking click on the same anchor finds no links left.
        server.click("Steve", 6, 65, 0);
        assertEquals(message("nothing-to-remove"), lastMessage("Steve"));
    }

    @Test
    void breakingAnAnchorRemovesOnlyItsLinks() {
        server.breakBlock("Steve", 2, 65, 0);
        Set<String> kept = storedLinks();
        assertEquals(1, kept.size());
        // The link that survives is B-C, whose second end is C at z 4, read back from data.yml.
        assertEquals(4, YamlConfiguration.loadConfiguration(dataFile("data.yml")).getInt("chains." + kept.iterator().next() + ".second.z"));
        assertEquals(kept, drawnLinks());
        assertEquals(List.of("IRON_CHAIN"), droppedItems());
    }
}
