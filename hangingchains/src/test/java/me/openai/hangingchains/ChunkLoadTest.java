/*
 * Checks that loading a chunk's entities removes the plugin's own displays that belong to an older
 * drawing and keeps both the current drawing and displays the plugin never tagged. The display
 * helper tags block displays in the persistent data container the way the plugin tags them. The
 * test then fires one EntitiesLoadEvent over stale, foreign and current entities together and
 * checks which of them are still valid.
 */
package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Managed displays that come back with their chunk. */
class ChunkLoadTest extends PluginTestSupport {

    /**
     * A null linkId leaves out managed_display, link_id and display_type, so the display looks
     * like another plugin's; a null generation leaves render_generation unset.
     */
    BlockDisplay display(String linkId, String generation) {
        return server.getWorld().spawn(new Location(server.getWorld(), 2, 65, 0.5), BlockDisplay.class, spawned -> {
            PersistentDataContainer pdc = spawned.getPersistentDataContainer();
            if (linkId != null) {
                pdc.set(key("managed_display"), PersistentDataType.BYTE, (byte) 1);
                pdc.set(key("link_id"), PersistentDataType.STRING, linkId);
                pdc.set(key("display_type"), PersistentDataType.STRING, "segment");
            }
            if (generation != null) {
                pdc.set(key("render_generation"), PersistentDataType.STRING, generation);
            }
        });
    }

    @Test
    void chunkLoadRemovesDisplaysOfAnOlderDrawingAndKeepsCurrentOnes() {
        server.join("Steve");
        link(0, 65, 0, 4, 65, 0);
        // The first segment in spawn order carries the link id and render generation the plugin
        // wrote for the drawing now shown.
        Entity current = displays("segment").get(0);
        String linkId = current.getPersistentDataContainer().get(key("link_id"), PersistentDataType.STRING);
        String generation = current.getPersistentDataContainer().get(key("render_generation"), PersistentDataType.STRING);
        // The three stale cases are the right link with another generation, the right link with no
        // generation, and the current generation on a link id that is not stored.
        List<Entity> stale = List.of(display(linkId, "older-drawing"), display(linkId, null), display("gone-link", generation));
        BlockDisplay foreign = display(null, null);

        server.callEvent(new EntitiesLoadEvent(server.getWorld().getChunkAt(0, 0),
                List.of(stale.get(0), stale.get(1), stale.get(2), foreign, current)));
        assertTrue(stale.stream().noneMatch(Entity::isValid), "stale displays removed");
        assertTrue(current.isValid() && foreign.isValid(), "current drawing and other plugins' displays kept");
    }
}
