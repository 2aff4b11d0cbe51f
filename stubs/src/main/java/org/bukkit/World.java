// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world. In the real API {@code spawn} is declared on the super-interface RegionAccessor. */
public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk getChunkAt(Block block);

    /** A snapshot of the loaded entities, players included. */
    List<Entity> getEntities();

    <T extends Entity> java.util.Collection<T> getEntitiesByClass(Class<T> type);

    List<Player> getPlayers();

    long getGameTime();

    long getFullTime();

    int getMinHeight();

    int getMaxHeight();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T extends Entity> T spawn(Location location, Class<T> type);

    /** Creates the entity, runs {@code function} on it, then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Item dropItem(Location location, ItemStack item);

    /** Drops the item with a small random offset, as a mined block does. */
    Item dropItemNaturally(Location location, ItemStack item);
}
