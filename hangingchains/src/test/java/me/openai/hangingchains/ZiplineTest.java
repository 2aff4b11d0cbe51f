/*
 * Tests riding a sloping chain with a hoe: setup lays a stone floor at y 56 and links fences at 0
 * 70 0 and 8 62 0, so the chain drops 8 blocks over 8. The helpers find a segment's Interaction
 * hitbox, put Steve under it and use it with a hoe, append config lines and reload, and read
 * zipline-sessions.yml. The tests cover starting a ride, wear on the hoe, moving to another chain,
 * refused rides, letting go, and how sessions survive quitting, a restart, death, a teleport, a
 * removed chain and damaged saved data.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Riding a sloping chain (fences at 0 70 0 and 8 62 0) with a hoe. */
class ZiplineTest extends PluginTestSupport {
    StandInPlayer steve;

    @BeforeEach
    void slopingChain() {
        // The floor covers x -2 to 10 and z -2 to 5, so it lies under the chains at z 0 and z 3
        // but not under the one at z 12.
        for (int x = -2; x <= 10; x++) {
            for (int z = -2; z <= 5; z++) {
                server.set(x, 56, z, Material.STONE);
            }
        }
        steve = server.join("Steve");
        link(0, 70, 0, 8, 62, 0);
    }

    /** The hitbox of a segment of the chain hanging in the block column z. */
    Entity hitbox(int z, int segment) {
        // Only Interaction entities among the segment displays count; orElseThrow fails the test
        // when no segment in column z has this index.
        return displays("segment").stream()
                .filter(entity -> entity instanceof Interaction && entity.getLocation().getBlockZ() == z
                        && entity.getPersistentDataContainer().get(key("segment_index"), PersistentDataType.INTEGER) == segment)
                .findFirst().orElseThrow();
    }

    /**
     * Steve, a block below the segment, right-clicks it with a hoe; returns the answer. He faces -z: facing +z his
     * body is offset toward the low anchor, whose own post then answers zipline-too-low.
     */
    String ride(int z, int segment) {
        Entity target = hitbox(z, segment);
        // Puts Steve 2.5 below the hitbox, centred in column z, with yaw 180 and pitch 0, so he
        // faces -z as the comment above requires.
        server.tp("Steve", target.getLocation().getX(), target.getLocation().getY() - 2.5, z + 0.5, 180, 0);
        server.hold("Steve", Material.IRON_HOE, 1);
        server.use("Steve", target);
        return lastMessage();
    }

    String lastMessage() {
        List<String> messages = steve.getMessages();
        // Throws if Steve has received no message yet.
        return messages.get(messages.size() - 1);
    }

    void config(String yaml) throws IOException {
        // Appending keeps lines written earlier in the same test; the reload command makes the
        // plugin read the file again.
        Files.writeString(dataFile("config.yml").toPath(), yaml + "\n", StandardOpenOption.APPEND);
        server.command("chains reload");
    }

    YamlConfiguration sessions() {
        return YamlConfiguration.loadConfiguration(dataFile("zipline-sessions.yml"));
    }

    boolean sessionSaved() {
        // A ride counts as saved while the path sessions.<Steve's uuid> is set.
        return sessions().isSet("sessions." + steve.getUniqueId());
    }

    @Test
    void hoeOnSlopingChainCarriesRiderToLowEndWithSoundsAndWearsOutTheHoe() throws IOException {
        // Wear chance 1.0 every 2 ticks: the 51 ticks that follow give about 25 chances, far more
        // than the 4 uses left on the golden hoe below.
        config("zipline-hoe-durability-chance: 1.0\nzipline-hoe-durability-interval-ticks: 2");
        Entity top = hitbox(0, 0);
        assertEquals(message("zipline-start"), ride(0, 0));
        assertFalse(steve.hasGravity());
        // The hoe is swapped after the ride has started, so the wear must land on whatever is in
        // hand during the ride. Damage 28 of the golden hoe's 32 leaves 4 uses.
        ItemStack hoe = server.hold("Steve", Material.GOLDEN_HOE, 1);
        Damageable meta = (Damageable) hoe.getItemMeta();
        meta.setDamage(28);
        hoe.setItemMeta(meta);
        server.tick(2);
        // Two ticks in, Steve should hang within 0.6 of a point 1.6 below the top hitbox.
        assertTrue(steve.getLocation().distance(top.getLocation().add(0, -1.6, 0)) < 0.6, "pulled onto the chain");
        server.tick(9);
        assertTrue(steve.getLocation().getX() > 3 && !steve.hasGravity(), "carried down the chain");
        server.tick(40);
        // The low anchor is at x 8, so x above 7.5 means the ride has reached the end; gravity and
        // collision must then be back.
        assertTrue(steve.getLocation().getX() > 7.5, "at the low end: " + steve.getLocation());
        assertTrue(steve.hasGravity() && steve.isCollidable());
        List<String> sounds = server.getWorld().getSoundsPlayed();
        // The sound list is in play order, so the first entry must be the sound of attaching.
        assertTrue(sounds.get(0).startsWith("BLOCK_CHAIN_PLACE PLAYERS"), "attach sound");
        assertTrue(sounds.stream().anyMatch(sound -> sound.startsWith("BLOCK_CHAIN_STEP")), "ride sounds");
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType(), "hoe worn out (32 uses)");
        // The break sound is played to Steve himself, at volume 0.8 and pitch 1.0.
        assertTrue(steve.getSoundsPlayed().contains("ENTITY_ITEM_BREAK PLAYERS 0.8 1.0"));
    }

    @Test
    void riderTransfersToAnotherChainWithinReach() throws IOException {
        // A cooldown of 0 lets the transfer happen only 9 ticks into the ride.
        config("zipline-transfer-cooldown-ticks: 0");
        link(0, 70, 3, 8, 62, 3);
        link(0, 70, 12, 8, 62, 12);
        ride(0, 0);
        server.tick(9);
        // The chain at z 12 is 12 blocks away and out of reach; the one at z 3 is in reach, so
        // Steve moves onto it.
        server.use("Steve", hitbox(12, 7));
        assertEquals(message("zipline-transfer-too-far"), lastMessage());
        server.use("Steve", hitbox(3, 7));
        assertEquals(message("zipline-transfer"), lastMessage());
        server.tick(50);
        // A z above 2.8 shows that Steve finished on the z 3 chain, not the one he started on.
        assertTrue(steve.getLocation().getX() > 7.5 && steve.getLocation().getZ() > 2.8, "rode the second chain");
    }

    @Test
    void refusedRidesAnswerWithTheirMessagesAndLeaveThePlayerFree() throws IOException {
        // A level chain (both ends at y 70) has no drop to ride down.
        link(0, 70, 3, 10, 70, 3);
        assertEquals(message("zipline-no-drop"), ride(3, 6));
        server.tick(10);
        // Segment 14 of the main chain is taken as the bottom end.
        assertEquals(message("zipline-at-bottom"), ride(0, 14));
        server.tick(10);
        server.set(4, 65, 0, Material.STONE);
        assertEquals(message("zipline-blocked"), ride(0, 0));
        // Swapping the stone for grass must still block the ride.
        server.set(4, 65, 0, Material.GRASS_BLOCK);
        server.tick(10);
        assertEquals(message("zipline-blocked"), ride(0, 0), "a grass block is terrain, not foliage");
        server.set(4, 65, 0, Material.AIR);
        server.set(4, 63, 0, Material.STONE);
        server.tick(10);
        // Clearing the path but putting stone lower, at y 63, gives a different refusal.
        assertEquals(message("zipline-too-low"), ride(0, 0));
        server.set(4, 63, 0, Material.AIR);
        server.tick(10);
        steve.setPermission("hangingchains.zipline", false);
        assertEquals(message("no-permission"), ride(0, 0));
        // Setting the permission to null removes the override again before the next attempts.
        steve.setPermission("hangingchains.zipline", null);
        assertTrue(steve.hasGravity(), "no ride started");
        config("zipline-enabled: false");
        assertEquals(message("zipline-disabled"), ride(0, 0));
        assertTrue(steve.hasGravity());
    }

    @Test
    void sneakingOrABlockAheadEndsTheRide() {
        ride(0, 0);
        server.tick(4);
        // A single tick of sneaking is enough to let go.
        server.sneak("Steve", true);
        server.tick();
        assertTrue(steve.hasGravity(), "let go");
        server.sneak("Steve", false);
        server.tick(10);
        ride(0, 0);
        server.tick(3);
        // A block put ahead of the rider mid-ride ends it before x 7, with the blocked message.
        server.set(6, 63, 0, Material.STONE);
        server.tick(20);
        assertEquals(message("zipline-blocked"), lastMessage());
        assertTrue(steve.hasGravity() && steve.getLocation().getX() < 7);
    }

    @Test
    void quitMidRideSavesTheRideAndJoiningResumesIt() {
        ride(0, 0);
        server.tick(5);
        server.quit("Steve");
        assertTrue(sessionSaved());
        // While Steve is away his gravity is already back, and only the saved session remembers
        // the ride.
        assertTrue(steve.hasGravity(), "player restored while away");
        server.join("Steve");
        server.tick(3);
        assertFalse(steve.hasGravity(), "back on the chain");
        server.tick(60);
        assertTrue(steve.getLocation().getX() > 7.5 && steve.hasGravity(), "finished the ride");
        assertFalse(sessionSaved());
    }

    @Test
    void restartMidRideThenJoinResumesIt() {
        ride(0, 0);
        server.tick(5);
        StandInServer before = server;
        // restart gives a new server object; the old one must report no errors, and steve must be
        // fetched again from the new join.
        server = server.restart();
        assertEquals(List.of(), before.getErrors());
        assertTrue(sessionSaved(), "kept across the restart");
        steve = server.join("Steve");
        server.tick(3);
        assertFalse(steve.hasGravity(), "back on the chain");
        server.tick(60);
        assertTrue(steve.getLocation().getX() > 7.5 && steve.hasGravity());
        assertFalse(sessionSaved());
    }

    @Test
    void deathOrOutsideTeleportEndsAResumedRideForGood() {
        // Runs the same steps once with death and once with a teleport to 0.5 57 4.5, off the
        // chain and onto the floor.
        for (Runnable end : List.<Runnable>of(() -> server.die("Steve"), () -> server.tp("Steve", 0.5, 57, 4.5))) {
            ride(0, 0);
            server.tick(5);
            server.quit("Steve");
            server.join("Steve");
            server.tick(3);
            assertTrue(sessionSaved() && !steve.hasGravity(), "resumed");
            end.run();
            assertFalse(sessionSaved());
            assertTrue(steve.hasGravity());
            // After either ending, quitting and joining again must not bring the ride back.
            server.quit("Steve");
            server.join("Steve");
            server.tick(5);
            assertTrue(steve.hasGravity(), "not resumed");
            server.tick(10);
        }
    }

    @Test
    void removingTheChainDropsTheRideOfAnAbsentRider() {
        ride(0, 0);
        server.tick(5);
        server.quit("Steve");
        server.join("Alex");
        // Alex breaks the high anchor while Steve is away, so the saved ride points at a chain
        // that no longer exists.
        server.breakBlock("Alex", 0, 70, 0);
        assertFalse(sessionSaved());
        server.join("Steve");
        server.tick(5);
        assertTrue(steve.hasGravity(), "not resumed");
    }

    @Test
    void storedSessionsMalformedExpiredOrOnAGoneChainAreDropped() throws IOException {
        ride(0, 0);
        server.tick(5);
        server.quit("Steve");
        // Stopping the server writes the saved session; the four copies below are then made by
        // hand and the server started again.
        server.stop();
        assertEquals(List.of(), server.getErrors());
        YamlConfiguration file = sessions();
        String valid = "sessions." + steve.getUniqueId();
        String copy = "sessions.00000000-0000-0000-0000-00000000000";
        // getKeys(true) also lists whole sections; only leaf values are copied, into four ids
        // ending in a, b, c and d.
        for (String path : file.getConfigurationSection(valid).getKeys(true)) {
            for (String id : List.of("a", "b", "c", "d")) {
                if (!file.isConfigurationSection(valid + "." + path)) {
                    file.set(copy + id + "." + path, file.get(valid + "." + path));
                }
            }
        }
        // Each copy gets one defect: a text progress, a missing phase, a creation time of 1000 ms
        // (long expired) and an unknown link id.
        file.set(copy + "a.progress", "0.2");
        file.set(copy + "b.phase", null);
        file.set(copy + "c.created-at-millis", 1000L);
        file.set(copy + "d.link-id", "gone-chain");
        file.save(dataFile("zipline-sessions.yml"));
        server = StandInServer.start(workDir, List.of(PLUGIN), null);
        // After the restart only Steve's own session is left.
        assertEquals(Set.of(steve.getUniqueId().toString()), sessions().getConfigurationSection("sessions").getKeys(false));
    }
}
