/*
 * Tests redstone power next to an anchor of a chain that slopes from 0 70 0 down to 8 62 0. Power
 * close enough to an anchor drops the chain's lanterns and end rods as items, removes their light
 * blocks and their data.yml entries, and refuses new decorations of every kind. Power out of reach
 * of both anchors changes nothing. Power at the top anchor also lifts a player who uses the low
 * end of the chain with an iron hoe.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Redstone power near an anchor of the chain between fences at 0 70 0 and 8 62 0. */
class PoweredChainTest extends PluginTestSupport {
    StandInPlayer steve;

    @BeforeEach
    void slopingChain() {
        // A stone floor at y 56 under the whole chain, x -2..10 and z -2..2.
        for (int x = -2; x <= 10; x++) {
            for (int z = -2; z <= 2; z++) {
                server.set(x, 56, z, Material.STONE);
            }
        }
        steve = server.join("Steve");
        link(0, 70, 0, 8, 62, 0);
    }

    Entity hitbox(int segment) {
        return displays("segment").stream().filter(entity -> entity instanceof Interaction
                && entity.getPersistentDataContainer().get(key("segment_index"), PersistentDataType.INTEGER) == segment)
                .findFirst().orElseThrow();
    }

    String lastMessage() {
        return steve.getMessages().get(steve.getMessages().size() - 1);
    }

    /**
     * Counts lanterns and end rods, the decorations that power removes here.
     */
    long decorations() {
        return displays("lantern").size() + displays("end_rod").size();
    }

    /**
     * Counts LIGHT blocks in the whole world, so a removed lantern must leave none.
     */
    long lightBlocks() {
        return server.getWorld().getBlocks().values().stream().filter(data -> data.getMaterial() == Material.LIGHT).count();
    }

    @Test
    void powerNearAnAnchorDropsDecorationsAndRefusesNewOnes() {
        // Lantern on segment 3 and end rod on segment 10; only the lantern places a light block.
        server.hold("Steve", Material.LANTERN, 1);
        server.use("Steve", hitbox(3));
        server.hold("Steve", Material.END_ROD, 1);
        server.use("Steve", hitbox(10));
        assertEquals(2, decorations());
        assertEquals(1, lightBlocks());
        // Power at 5 78 0 is out of reach of both anchors, and after 20 ticks both decorations are
        // still there.
        server.power(5, 78, 0, 15);
        server.tick(20);
        assertEquals(2, decorations(), "power out of reach of both anchors");

        // Power at -1 70 0, next to the top anchor, clears the decorations with no tick in
        // between.
        server.power(-1, 70, 0, 15);
        assertEquals(0, decorations());
        assertEquals(0, lightBlocks());
        assertEquals(Set.of(Material.LANTERN, Material.END_ROD), server.getWorld().getEntitiesByClass(Item.class).stream()
                .map(item -> item.getItemStack().getType()).collect(Collectors.toSet()), "dropped");
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("data.yml")).getKeys(true).stream()
                .noneMatch(path -> path.startsWith("lanterns.") || path.startsWith("end-rods.")), "forgotten in data.yml");
        // Every decoration kind is refused on the powered chain and stays in hand.
        for (Material item : List.of(Material.LANTERN, Material.END_ROD, Material.WHITE_BANNER, Material.FLOWER_POT)) {
            server.hold("Steve", item, 1);
            server.use("Steve", hitbox(7));
            assertEquals(message("powered-chain-decorations-not-allowed"), lastMessage(), item.name());
            assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
        }
        assertEquals(0, decorations() + displays("flag").size() + displays("flower_pot").size());
    }

    @Test
    void poweredTopAnchorLiftsARiderUpTheChain() {
        // Segment 13 is near the low end; Steve stands 1.5 below its hitbox, facing yaw 180, and
        // uses it with an iron hoe.
        server.power(-1, 70, 0, 15);
        Entity low = hitbox(13);
        server.tp("Steve", low.getLocation().getX(), low.getLocation().getY() - 1.5, 0.5, 180, 0);
        server.hold("Steve", Material.IRON_HOE, 1);
        server.use("Steve", low);
        assertEquals(message("zipline-powered-lift-start"), lastMessage());
        double highest = 0;
        // Over 60 ticks Steve must pass above y 68 and end with x below 1.5, close to the top
        // anchor at 0 70 0.
        for (int tick = 0; tick < 60; tick++) {
            server.tick();
            highest = Math.max(highest, steve.getLocation().getY());
        }
        assertTrue(steve.getLocation().getX() < 1.5 && highest > 68, "lifted to the top anchor");
    }
}
