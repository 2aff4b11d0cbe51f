/*
 * Tests lanterns, soul lanterns, end rods, banner flags and flower pots hung on one segment of a
 * chain, then sheared or hit off again. Decorations are placed by right-clicking a segment's
 * Interaction hitbox with the item in hand. Each test then checks the drawn displays by
 * display_type, the light block under a lantern, the items taken from or kept in hand, the dropped
 * items and the sections saved in data.yml. Several tests also restart the server or reload the
 * config and check what is drawn again.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Decorations hung on a chain segment, and shears taking them off. */
class DecorationTest extends PluginTestSupport {
    /**
     * Set by the BeforeEach method; the helpers read its messages and main hand.
     */
    StandInPlayer steve;

    /** A link between fences 6 blocks apart: 8 segments; a lantern on segment 4 lights 3 64 0. */
    @BeforeEach
    void linkTwoFences() {
        steve = server.join("Steve");
        link(0, 65, 0, 6, 65, 0);
    }

    /** The hitbox of one segment. */
    Entity segment(int index) {
        // Only Interaction entities are hitboxes; orElseThrow fails the test if no hitbox has that
        // segment_index.
        return displays("segment").stream()
                .filter(e -> e instanceof Interaction && e.getPersistentDataContainer().get(key("segment_index"), PersistentDataType.INTEGER) == index)
                .findFirst().orElseThrow();
    }

    /** Right-clicks the entity holding {@code amount} of the item; returns the last message. */
    String use(Material item, int amount, Entity target) {
        // Holding sets the main hand to exactly this amount, so handAmount() afterwards shows how
        // many items the plugin took.
        server.hold("Steve", item, amount);
        server.use("Steve", target);
        return lastMessage();
    }

    String lastMessage() {
        List<String> messages = steve.getMessages();
        return messages.get(messages.size() - 1);
    }

    int handAmount() {
        return steve.getInventory().getItemInMainHand().getAmount();
    }

    Material hand() {
        return steve.getInventory().getItemInMainHand().getType();
    }

    /**
     * Item displays show an item stack and block displays show a block; any other entity fails the
     * cast.
     */
    Material shown(Entity display) {
        return display instanceof ItemDisplay item ? item.getItemStack().getType() : ((BlockDisplay) display).getBlock().getMaterial();
    }

    List<Material> shownBy(String displayType) {
        // Hitboxes are dropped so only the visible parts are listed, for example two RED_BANNER
        // entries for one flag.
        return displays(displayType).stream().filter(e -> !(e instanceof Interaction)).map(this::shown).collect(Collectors.toList());
    }

    List<Material> drops() {
        // Sorted by Material's declaration order, so every expected list is written in that order.
        return server.getWorld().getEntities().stream().filter(e -> e instanceof Item)
                .map(e -> ((Item) e).getItemStack().getType()).sorted().collect(Collectors.toList());
    }

    ConfigurationSection data(String section) {
        // Reads data.yml from disk each time, so it sees only what the plugin has saved; it
        // returns null when the section is absent.
        return YamlConfiguration.loadConfiguration(dataFile("data.yml")).getConfigurationSection(section);
    }

    Block block(int x, int y, int z) {
        return server.getWorld().getBlockAt(x, y, z);
    }

    /**
     * The old server is checked for errors before its reference is replaced, because the AfterEach
     * check only sees the new one.
     */
    void restart() {
        assertEquals(List.of(), server.getErrors(), "errors in the plugin");
        server = server.restart();
    }

    @Test
    void lanternOnSegmentDrawsLanternAndConnectorPlacesLightAndTakesOne() {
        // Two lanterns in hand and one is taken, leaving 1.
        assertEquals(message("lantern-created"), use(Material.LANTERN, 2, segment(4)));
        assertEquals(List.of(Material.LANTERN), shownBy("lantern"));
        assertFalse(displays("lantern_connector").isEmpty());
        assertEquals(Material.LIGHT, block(3, 64, 0).getType());
        assertEquals(15, ((Levelled) block(3, 64, 0).getBlockData()).getLevel());
        assertEquals(1, handAmount());
        // A soul lantern on segment 1 lights the block under it at level 10, against 15 for a
        // lantern.
        use(Material.SOUL_LANTERN, 1, segment(1));
        assertEquals(10, ((Levelled) block(1, 64, 0).getBlockData()).getLevel());
        assertEquals(2, data("lanterns").getKeys(false).size());
    }

    @Test
    void lanternWithoutRoomForLightOrTooCloseToAnotherIsRefusedForFree() {
        // Fills x 2..4, y 63..65, z -1..1 with stone, so there is no room for a light block around
        // 3 64 0; segment 1 lies outside this cube.
        for (int x = 2; x <= 4; x++) {
            for (int y = 63; y <= 65; y++) {
                for (int z = -1; z <= 1; z++) {
                    server.set(x, y, z, Material.STONE);
                }
            }
        }
        assertEquals(message("lantern-place-failed"), use(Material.LANTERN, 2, segment(4)));
        assertEquals(2, handAmount());
        // A refused lantern keeps both items in hand; segment 1 then succeeds and segment 2 next
        // to it is too close.
        assertEquals(message("lantern-created"), use(Material.LANTERN, 2, segment(1)));
        assertEquals(message("lantern-too-close"), use(Material.LANTERN, 2, segment(2)));
        assertEquals(2, handAmount());
        assertEquals(1, displays("lantern").size());
    }

    @Test
    void endRodOnSegmentDrawsEndRodAndTakesIt() {
        assertEquals(message("end-rod-created"), use(Material.END_ROD, 1, segment(4)));
        assertEquals(List.of(Material.END_ROD), shownBy("end_rod"));
        assertEquals(Material.AIR, hand());
        assertEquals(1, data("end-rods").getKeys(false).size());
    }

    @Test
    void bannerHangsAsFlagOnTwoDisplaysAndCreativeKeepsIt() {
        // In creative mode the banner stays in hand after the flag is hung.
        server.mode("Steve", GameMode.CREATIVE);
        assertEquals(message("flag-created"), use(Material.RED_BANNER, 1, segment(4)));
        assertEquals(List.of(Material.RED_BANNER, Material.RED_BANNER), shownBy("flag"));
        assertEquals(Material.RED_BANNER, hand());
        assertEquals(1, handAmount());
    }

    @Test
    void lastBannerInSurvivalIsKeptOnTheFlagAndAfterRestart() {
        // In survival mode the last banner leaves the hand and is stored whole under
        // flags.<id>.item, so the flag can be drawn again after a restart.
        use(Material.WHITE_BANNER, 1, segment(4));
        assertEquals(List.of(Material.WHITE_BANNER, Material.WHITE_BANNER), shownBy("flag"));
        ConfigurationSection flags = data("flags");
        String id = flags.getKeys(false).iterator().next();
        assertEquals(Material.WHITE_BANNER, flags.getItemStack(id + ".item").getType());
        assertEquals(Material.AIR, hand());
        restart();
        assertEquals(List.of(Material.WHITE_BANNER, Material.WHITE_BANNER), shownBy("flag"));
    }

    @Test
    void flowerPotHangsTakesOnePlantAndDropsBothWhenSheared() {
        assertEquals(message("pot-created"), use(Material.FLOWER_POT, 1, segment(4)));
        assertEquals(List.of(Material.FLOWER_POT), shownBy("flower_pot"));
        assertFalse(displays("flower_pot_connector").isEmpty());
        assertEquals(Material.AIR, hand());
        Entity pot = displays("flower_pot").stream().filter(e -> e instanceof Interaction).findFirst().orElseThrow();
        // Planting takes one of the two poppies, and the pot is saved with the POTTED_POPPY
        // material.
        assertEquals(message("pot-planted"), use(Material.POPPY, 2, pot));
        assertEquals(List.of(Material.POTTED_POPPY), shownBy("flower_pot"));
        assertEquals("POTTED_POPPY", data("pots").getString(data("pots").getKeys(false).iterator().next() + ".material"));
        pot = displays("flower_pot").get(0);
        // A filled pot refuses a second plant and leaves the hand at 1.
        assertEquals(message("pot-already-filled"), use(Material.POPPY, 1, pot));
        assertEquals(1, handAmount());

        // With sneaking, shears remove the pot and drop both the pot and its plant.
        server.sneak("Steve", true);
        assertEquals(message("pot-removed"), use(Material.SHEARS, 1, pot));
        assertEquals(List.of(Material.FLOWER_POT, Material.POPPY), drops());
        assertTrue(displays("flower_pot").isEmpty());
    }

    @Test
    void shearsTakeDecorationsOffThenRemoveTheBareLink() {
        // Decorations on segments 4, 6 and 2, one of each kind that shears or hits remove below.
        use(Material.LANTERN, 1, segment(4));
        use(Material.END_ROD, 1, segment(6));
        use(Material.RED_BANNER, 1, segment(2));
        Entity lantern = displays("lantern").get(0);
        // Without sneaking the shears change nothing.
        use(Material.SHEARS, 1, lantern);
        assertTrue(lantern.isValid(), "shears need sneaking");

        server.sneak("Steve", true);
        server.use("Steve", lantern);
        assertEquals(message("lantern-removed"), lastMessage());
        assertEquals(Material.AIR, block(3, 64, 0).getType());
        assertEquals(List.of(Material.LANTERN), drops());

        // Steve still holds shears and sneaks, so hitting the flag removes it.
        server.hit("Steve", displays("flag").get(0));
        assertEquals(message("flag-removed"), lastMessage());
        assertTrue(displays("flag").isEmpty());
        // The first hit on segment 6 takes only the end rod off; the link stays.
        server.hit("Steve", segment(6));
        assertEquals(message("end-rod-removed"), lastMessage());
        assertTrue(displays("end_rod").isEmpty());
        assertEquals(List.of(Material.END_ROD, Material.LANTERN, Material.RED_BANNER), drops());

        // Once the link has no decorations, a hit removes it, the whole chains section leaves
        // data.yml and an iron chain drops.
        server.hit("Steve", segment(6));
        assertEquals(message("removed"), lastMessage());
        assertTrue(displays("segment").isEmpty());
        assertEquals(null, data("chains"));
        assertTrue(drops().contains(Material.IRON_CHAIN));
    }

    @Test
    void oneDecorationPerSegmentWithinTheExclusionRadius() throws IOException {
        // A second decoration on the same segment is refused and the flower pot stays in hand.
        use(Material.END_ROD, 1, segment(4));
        assertEquals(message("mixed-decorations-not-allowed"), use(Material.FLOWER_POT, 1, segment(4)));
        assertEquals(1, handAmount());

        // With a radius of 1, segment 5 next to the end rod on segment 4 is refused and segment 6,
        // two segments away, is allowed.
        Files.writeString(dataFile("config.yml").toPath(), "\ndecoration-exclusion-radius-segments: 1\n", StandardOpenOption.APPEND);
        server.command("chains reload");
        assertEquals(message("mixed-decorations-not-allowed"), use(Material.RED_BANNER, 1, segment(5)));
        assertEquals(message("flag-created"), use(Material.RED_BANNER, 1, segment(6)));
    }

    @Test
    void lanternEndRodAndPlantedPotAreDrawnAgainAfterRestart() {
        // After the restart the lantern's light block is placed again and the pot is drawn with
        // its plant.
        use(Material.LANTERN, 1, segment(1));
        use(Material.END_ROD, 1, segment(4));
        use(Material.FLOWER_POT, 1, segment(6));
        use(Material.POPPY, 1, displays("flower_pot").get(0));
        restart();
        assertEquals(List.of(Material.LANTERN), shownBy("lantern"));
        assertEquals(Material.LIGHT, block(1, 64, 0).getType());
        assertEquals(List.of(Material.END_ROD), shownBy("end_rod"));
        assertEquals(List.of(Material.POTTED_POPPY), shownBy("flower_pot"));
    }
}
