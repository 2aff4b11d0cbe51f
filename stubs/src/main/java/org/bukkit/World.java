// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world. In the real API {@code spawn} is declared on the super-interface RegionAccessor. */
public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(Location location);

    /** A snapshot of the loaded entities, players included. */
    List<Entity> getEntities();

    long getGameTime();

    int getMinHeight();

    int getMaxHeight();

    WorldBorder getWorldBorder();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    /** Creates the entity, runs {@code function} on it, then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    /** Drops the item with a small random offset, as a mined block does. */
    Item dropItemNaturally(Location location, ItemStack item);
}
