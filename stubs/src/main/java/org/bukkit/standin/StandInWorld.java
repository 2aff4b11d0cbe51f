// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An in-memory world: block data by position (AIR where nothing is set), redstone power by
 * position, the entities in it (in the order they appeared), a game-time counter and a border.
 */
public final class StandInWorld implements World {
    /** A block position. */
    public record Position(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Position, BlockData> blocks = new LinkedHashMap<>();
    private final Map<Position, Integer> power = new LinkedHashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private final Random random = new Random(0L);
    private long gameTime;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public StandInServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    // ----- blocks and redstone -----

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The stored data at a position (a copy), or AIR's data when nothing is set. */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public Material getType(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    /** Stores a copy of the data; air of any kind clears the position. Positions outside the height range are ignored. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return;
        }
        Position position = new Position(x, y, z);
        if (data == null || data.getMaterial().isAir()) {
            blocks.remove(position);
        } else {
            blocks.put(position, data.clone());
        }
    }

    /** Every non-air block (read-only view). */
    public Map<Position, BlockData> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    /** The redstone power set at this very position (0 when none). */
    public int getPower(int x, int y, int z) {
        return power.getOrDefault(new Position(x, y, z), 0);
    }

    public void setPower(int x, int y, int z, int level) {
        int clamped = Math.max(0, Math.min(15, level));
        if (clamped == 0) {
            power.remove(new Position(x, y, z));
        } else {
            power.put(new Position(x, y, z), clamped);
        }
    }

    public Map<Position, Integer> getPowerLevels() {
        return Collections.unmodifiableMap(power);
    }

    // ----- chunks, time, border, sounds -----

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StandInChunk(this, x, z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public Chunk getChunkAt(Block block) {
        return getChunkAt(block.getX() >> 4, block.getZ() >> 4);
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getFullTime() {
        return gameTime;
    }

    void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    void advanceTime() {
        gameTime++;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5D, 65.0D, 0.5D);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound + " " + category + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound, SoundCategory.MASTER, volume, pitch);
    }

    /** Sounds played in this world, oldest first, as "sound category volume pitch". */
    public List<String> getSoundsPlayed() {
        return Collections.unmodifiableList(sounds);
    }

    // ----- entities -----

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (StandInEntity entity : entities.values()) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    public StandInEntity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    void addEntity(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        StandInEntity entity = create(type, at);
        T typed = type.cast(entity);
        if (function != null) {
            function.accept(typed);
        }
        addEntity(entity);
        return typed;
    }

    private StandInEntity create(Class<?> type, Location at) {
        int id = server.nextEntityId();
        UUID uuid = UUID.randomUUID();
        if (type == BlockDisplay.class || type == StandInBlockDisplay.class) {
            return new StandInBlockDisplay(this, at, uuid, id);
        }
        if (type == ItemDisplay.class || type == StandInItemDisplay.class) {
            return new StandInItemDisplay(this, at, uuid, id);
        }
        if (type == Interaction.class || type == StandInInteraction.class) {
            return new StandInInteraction(this, at, uuid, id);
        }
        if (type == Item.class || type == StandInItem.class) {
            return new StandInItem(this, at, uuid, id, new ItemStack(Material.STONE));
        }
        throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
    }

    /** Makes an entity of a saved type with a given id, not yet in the world (used when loading). */
    StandInEntity createForLoad(String typeName, Location at, UUID uuid) {
        int id = server.nextEntityId();
        return switch (typeName) {
            case "block_display" -> new StandInBlockDisplay(this, at, uuid, id);
            case "item_display" -> new StandInItemDisplay(this, at, uuid, id);
            case "interaction" -> new StandInInteraction(this, at, uuid, id);
            case "item" -> new StandInItem(this, at, uuid, id, new ItemStack(Material.STONE));
            default -> throw new IllegalArgumentException("Unknown saved entity type " + typeName);
        };
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        Location at = location.clone();
        at.setWorld(this);
        StandInItem dropped = new StandInItem(this, at, UUID.randomUUID(), server.nextEntityId(), item.clone());
        addEntity(dropped);
        return dropped;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone().add(random.nextDouble() * 0.5D - 0.25D, random.nextDouble() * 0.5D - 0.25D,
                random.nextDouble() * 0.5D - 0.25D);
        return dropItem(at, item);
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
