// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.StandInBlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Saves a world and where its players were to {@code <world>/world.yml} under the working folder,
 * and reads them back: blocks (as "x y z data"), redstone power ("x y z level"), game time,
 * persistent entities and players (where they were, game mode, op, main-hand item).
 */
final class WorldStore {
    /** Where a player was when the server stopped. */
    record PlayerRecord(String name, double x, double y, double z, float yaw, float pitch, GameMode gameMode, boolean op,
                        ItemStack mainHand) {
    }

    private final StandInServer server;
    private final StandInWorld world;
    private final File file;

    WorldStore(StandInServer server, StandInWorld world) {
        this.server = server;
        this.world = world;
        this.file = server.getWorkDir().resolve(world.getName()).resolve("world.yml").toFile();
    }

    /**
     * The whole world and its players go into this one YAML file, unlike the real server, which
     * keeps blocks in region files and each player's data in a separate per-player file.
     */
    void save(Collection<StandInPlayer> players, Collection<PlayerRecord> absent) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("game-time", world.getGameTime());
        List<String> blocks = new ArrayList<>();
        for (Map.Entry<StandInWorld.Position, BlockData> entry : world.getBlocks().entrySet()) {
            StandInWorld.Position p = entry.getKey();
            blocks.add(p.x() + " " + p.y() + " " + p.z() + " " + entry.getValue().getAsString());
        }
        yaml.set("blocks", blocks);
        List<String> power = new ArrayList<>();
        for (Map.Entry<StandInWorld.Position, Integer> entry : world.getPowerLevels().entrySet()) {
            StandInWorld.Position p = entry.getKey();
            power.add(p.x() + " " + p.y() + " " + p.z() + " " + entry.getValue());
        }
        yaml.set("power", power);
        yaml.createSection("entities");
        for (Entity entity : world.getEntities()) {
            if (entity instanceof StandInEntity saved && !(entity instanceof StandInPlayer) && saved.isPersistent() && saved.isValid()) {
                saveEntity(yaml.createSection("entities." + saved.getUniqueId()), saved);
            }
        }
        yaml.createSection("players");
        List<PlayerRecord> records = new ArrayList<>();
        for (StandInPlayer player : players) {
            Location at = player.getLocation();
            // Only place, look, game mode, op and the main-hand item are kept for each player,
            // whereas the real server saves the whole inventory and much more player state.
            records.add(new PlayerRecord(player.getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(),
                    player.getGameMode(), player.isOp(), player.getInventory().getItemInMainHand().clone()));
        }
        records.addAll(absent);
        for (PlayerRecord record : records) {
            ConfigurationSection section = yaml.createSection("players." + record.name());
            section.set("x", record.x());
            section.set("y", record.y());
            section.set("z", record.z());
            section.set("yaw", (double) record.yaw());
            section.set("pitch", (double) record.pitch());
            section.set("gamemode", record.gameMode().name());
            section.set("op", record.op());
            if (record.mainHand() != null && !record.mainHand().getType().isAir()) {
                section.set("main-hand", record.mainHand());
            }
        }
        yaml.save(file);
    }

    private void saveEntity(ConfigurationSection section, StandInEntity entity) {
        Location at = entity.getLocation();
        section.set("type", entity.getTypeName());
        section.set("x", at.getX());
        section.set("y", at.getY());
        section.set("z", at.getZ());
        section.set("yaw", (double) at.getYaw());
        section.set("pitch", (double) at.getPitch());
        section.set("gravity", entity.hasGravity());
        List<String> data = new ArrayList<>();
        for (Map.Entry<NamespacedKey, Object> entry : entity.getPersistentDataContainer().values.entrySet()) {
            Object value = entry.getValue();
            // Any value that is not a Byte or an Integer is written as "string" and comes back as
            // a String, unlike a real PersistentDataContainer, which keeps longs, doubles and its
            // other types as they were stored.
            String kind = value instanceof Byte ? "byte" : value instanceof Integer ? "int" : "string";
            data.add(entry.getKey() + " " + kind + " " + value);
        }
        section.set("data", data);
        if (entity instanceof StandInBlockDisplay blockDisplay) {
            section.set("block", blockDisplay.getBlock().getAsString());
        }
        if (entity instanceof StandInItemDisplay itemDisplay) {
            section.set("item", itemDisplay.getItemStack());
        }
        if (entity instanceof StandInInteraction interaction) {
            section.set("width", (double) interaction.getInteractionWidth());
            section.set("height", (double) interaction.getInteractionHeight());
        }
        if (entity instanceof StandInItem item) {
            section.set("item", item.getItemStack());
        }
    }

    /** Reads blocks, power and game time into the world, and the players' records into the map. */
    YamlConfiguration loadWorld(Map<String, PlayerRecord> players) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        world.setGameTime(yaml.getLong("game-time", 0L));
        for (String line : strings(yaml.get("blocks"))) {
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length == 4) {
                world.setBlockData(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        StandInBlockData.parse(parts[3]));
            }
        }
        for (String line : strings(yaml.get("power"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 4) {
                world.setPower(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]));
            }
        }
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection p = section.getConfigurationSection(name);
                GameMode mode = GameMode.valueOf(p.getString("gamemode", "SURVIVAL").toUpperCase(Locale.ROOT));
                players.put(name.toLowerCase(Locale.ROOT), new PlayerRecord(name, p.getDouble("x"), p.getDouble("y"),
                        p.getDouble("z"), (float) p.getDouble("yaw"), (float) p.getDouble("pitch"), mode, p.getBoolean("op"),
                        p.getItemStack("main-hand")));
            }
        }
        return yaml;
    }

    /** Makes the saved entities (not yet in the world), in the order they were saved. */
    List<StandInEntity> loadEntities(YamlConfiguration yaml) {
        List<StandInEntity> loaded = new ArrayList<>();
        ConfigurationSection entities = yaml.getConfigurationSection("entities");
        if (entities == null) {
            return loaded;
        }
        for (String id : entities.getKeys(false)) {
            try {
                loaded.add(loadEntity(UUID.fromString(id), entities.getConfigurationSection(id)));
            } catch (RuntimeException exception) {
                server.reportError("Could not load entity " + id + " of " + world.getName(), exception);
            }
        }
        return loaded;
    }

    private StandInEntity loadEntity(UUID uuid, ConfigurationSection section) {
        Location at = new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
        // Only the four kinds that create knows can come back; any other saved type throws and is
        // reported, while the real server restores every kind of entity.
        StandInEntity entity = world.create(section.getString("type", ""), at, uuid);
        entity.setGravity(section.getBoolean("gravity"));
        for (String line : strings(section.get("data"))) {
            String[] parts = line.split(" ", 3);
            String[] key = parts[0].split(":", 2);
            if (parts.length < 3 || key.length < 2) {
                throw new IllegalArgumentException("Bad data line '" + line + "'");
            }
            entity.getPersistentDataContainer().values.put(new NamespacedKey(key[0], key[1]), primitive(parts[1], parts[2]));
        }
        if (entity instanceof StandInBlockDisplay blockDisplay) {
            blockDisplay.setBlock(StandInBlockData.parse(section.getString("block", "minecraft:air")));
        }
        if (entity instanceof StandInItemDisplay itemDisplay) {
            itemDisplay.setItemStack(section.getItemStack("item"));
        }
        if (entity instanceof StandInInteraction interaction) {
            interaction.setInteractionWidth((float) section.getDouble("width", 1.0D));
            interaction.setInteractionHeight((float) section.getDouble("height", 1.0D));
        }
        if (entity instanceof StandInItem item) {
            ItemStack stack = section.getItemStack("item");
            if (stack == null || stack.getType().isAir()) {
                throw new IllegalArgumentException("Saved item entity without an item");
            }
            item.setItemStack(stack);
        }
        return entity;
    }

    /** A persistent data value of a kind the plugin stores: byte, int or string. */
    private static Object primitive(String type, String value) {
        return switch (type) {
            case "byte" -> Byte.parseByte(value);
            case "int" -> Integer.parseInt(value);
            case "string" -> value;
            default -> throw new IllegalArgumentException("Unknown data kind " + type);
        };
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object element : list) {
                if (element != null) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }
}
