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
import org.bukkit.inventory.ItemStack;

/**
 * An in-memory world: block data by position (AIR where nothing is set), redstone power by
 * position, the entities in it (in the order they appeared), a game-time counter and a border.
 */
public final class StandInWorld implements World {
    public record Position(int x, int y, int z) {
    }

    /** A 16x16 column; every chunk counts as loaded. */
    record StandInChunk(int x, int z) implements Chunk {
    }

    /** Half the side of a vanilla world's border, around 0 0. */
    private static final double BORDER = 29_999_984.0D;

    private final StandInServer server;
    private final String name;
    private final Map<Position, BlockData> blocks = new LinkedHashMap<>();
    private final Map<Position, Integer> power = new LinkedHashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final List<String> sounds = new ArrayList<>();
    /**
     * A fixed border: its size never changes, unlike Paper's, which can be resized.
     */
    private final WorldBorder border = at -> at.getWorld() == this
            && at.getX() >= -BORDER && at.getX() < BORDER && at.getZ() >= -BORDER && at.getZ() < BORDER;
    private final Random random = new Random(0L);
    private long gameTime;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandInServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    // ----- blocks and redstone -----

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    /** The stored data at a position (a copy), or AIR's data when nothing is set. */
    BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    Material getType(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    /** Stores a copy of the data; air of any kind clears the position. Positions outside the height range are ignored. */
    void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return;
        }
        Position position = new Position(x, y, z);
        if (data.getMaterial().isAir()) {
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
    int getPower(int x, int y, int z) {
        return power.getOrDefault(new Position(x, y, z), 0);
    }

    void setPower(int x, int y, int z, int level) {
        int clamped = Math.max(0, Math.min(15, level));
        if (clamped == 0) {
            power.remove(new Position(x, y, z));
        } else {
            power.put(new Position(x, y, z), clamped);
        }
    }

    Map<Position, Integer> getPowerLevels() {
        return Collections.unmodifiableMap(power);
    }

    // ----- chunks, time, border, sounds -----

    public Chunk getChunkAt(int x, int z) {
        return new StandInChunk(x, z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public long getGameTime() {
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
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound + " " + category + " " + volume + " " + pitch);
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

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (StandInEntity entity : entities.values()) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    StandInEntity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    void addEntity(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        String kind = type == BlockDisplay.class ? "block_display" : type == ItemDisplay.class ? "item_display"
                : type == Interaction.class ? "interaction" : null;
        // Only these three types can be spawned here; Paper spawns any spawnable entity class
        // instead of throwing.
        if (kind == null) {
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        }
        StandInEntity entity = create(kind, location, UUID.randomUUID());
        function.accept(type.cast(entity));
        addEntity(entity);
        return type.cast(entity);
    }

    /** A new entity of a spawned or saved kind, not yet in the world. */
    StandInEntity create(String kind, Location at, UUID uuid) {
        int id = server.nextEntityId();
        return switch (kind) {
            case "block_display" -> new StandInBlockDisplay(this, at, uuid, id);
            case "item_display" -> new StandInItemDisplay(this, at, uuid, id);
            case "interaction" -> new StandInInteraction(this, at, uuid, id);
            case "item" -> new StandInItem(this, at, uuid, id, new ItemStack(Material.STONE));
            default -> throw new IllegalArgumentException("Unknown entity type " + kind);
        };
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        // The offset comes from a Random seeded with 0, so drops land at the same spots on every
        // run, unlike in Paper.
        Location at = location.clone().add(random.nextDouble() * 0.5D - 0.25D, random.nextDouble() * 0.5D - 0.25D,
                random.nextDouble() * 0.5D - 0.25D);
        StandInItem dropped = new StandInItem(this, at, UUID.randomUUID(), server.nextEntityId(), item.clone());
        addEntity(dropped);
        return dropped;
    }
}
