// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The stand-in server: one world named "world", the plugins given at start, players, a scheduler
 * and an event bus. Time passes only through {@link #tick(int)}. The same actions are reachable
 * from Java (tests) and as console lines ({@link ConsoleCommands}, {@link #main(String[])}).
 */
public final class StandInServer implements Server {
    private final Path workDir;
    private final List<Path> pluginPaths;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInWorld world = new StandInWorld(this, "world");
    private final WorldStore store;
    private final List<PluginInfo> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, WorldStore.PlayerRecord> savedPlayers = new LinkedHashMap<>();
    private int nextEntityId = 1;
    private long currentTick;
    private boolean running;

    private StandInServer(Path workDir, List<Path> pluginPaths, PrintStream out) {
        this.workDir = workDir.toAbsolutePath().normalize();
        this.pluginPaths = List.copyOf(pluginPaths);
        this.out = out;
        this.store = new WorldStore(this, world);
    }

    /** Console entry point: the arguments are plugin jars; the working folder is the current one. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(Path.of("").toAbsolutePath(), Arrays.stream(args).map(Path::of).toList(), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.print("> " + line);
            ConsoleCommands.run(server, line);
        }
        server.stop();
    }

    /**
     * Starts a server on a working folder: loads the saved world, loads and enables the plugins
     * (jars or folders holding plugin.yml and classes), then brings back the saved entities with
     * an EntitiesLoadEvent per chunk. Console lines go to {@code out} (null: recorded only).
     */
    public static StandInServer start(Path workDir, List<Path> plugins, PrintStream out) {
        StandInServer server = new StandInServer(workDir, plugins, out);
        Bukkit.setServer(server);
        try {
            server.boot();
        } catch (RuntimeException | Error failure) {
            Bukkit.setServer(null);
            throw failure;
        }
        return server;
    }

    private void boot() {
        running = true;
        YamlConfiguration saved = store.loadWorld(savedPlayers);
        for (Path path : pluginPaths) {
            try {
                PluginInfo info = PluginLoader.load(this, path);
                plugins.add(info);
                for (String command : info.commands) {
                    commands.putIfAbsent(command.toLowerCase(Locale.ROOT), new PluginCommand(info.plugin));
                }
                permissionDefaults.putAll(info.permissionDefaults);
            } catch (IOException | RuntimeException | LinkageError exception) {
                reportError("Could not load plugin " + path, exception);
            }
        }
        for (PluginInfo info : plugins) {
            info.plugin.getLogger().info("Enabling " + info.plugin);
            info.enabled = true;
            try {
                info.plugin.onEnable();
            } catch (Throwable error) {
                reportError("Error occurred while enabling " + info.plugin + " (Is it up to date?)", error);
                disable(info);
            }
        }
        Map<Chunk, List<Entity>> byChunk = new LinkedHashMap<>();
        for (StandInEntity entity : store.loadEntities(saved)) {
            world.addEntity(entity);
            byChunk.computeIfAbsent(world.getChunkAt(entity.getLocation()), chunk -> new ArrayList<>()).add(entity);
        }
        byChunk.forEach((chunk, entities) -> callEvent(new EntitiesLoadEvent(chunk, entities)));
    }

    private void disable(PluginInfo info) {
        if (!info.enabled) {
            return;
        }
        info.plugin.getLogger().info("Disabling " + info.plugin);
        info.enabled = false;
        try {
            info.plugin.onDisable();
        } catch (Throwable error) {
            reportError("Error occurred while disabling " + info.plugin, error);
        }
        scheduler.cancelTasks(info.plugin);
        pluginManager.unregisterAll(info.plugin);
    }

    /**
     * Disables the plugins (last loaded first), takes every player offline, saves the world and
     * the players under the working folder, and frees Bukkit for the next server.
     */
    public void stop() {
        if (!running) {
            return;
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disable(plugins.get(i));
        }
        players.values().forEach(player -> player.setOnline(false));
        try {
            store.save(players.values(), savedPlayers.values());
        } catch (IOException | RuntimeException exception) {
            reportError("Could not save the world", exception);
        }
        for (PluginInfo info : plugins) {
            try {
                info.classLoader.close();
            } catch (IOException exception) {
                reportError("Could not close the class loader of " + info.getName(), exception);
            }
        }
        running = false;
        Bukkit.setServer(null);
        print("Server stopped.");
    }

    /** Stops this server and starts a new one on the same working folder with the same plugins. */
    public StandInServer restart() {
        stop();
        return start(workDir, pluginPaths, out);
    }

    public boolean isRunning() {
        return running;
    }

    Path getWorkDir() {
        return workDir;
    }

    /** Prints one console line (several when it holds line breaks) and records it. */
    void print(String text) {
        for (String line : text.split("\\R", -1)) {
            output.add(line);
            if (out != null) {
                out.println(line);
            }
        }
        if (out != null) {
            out.flush();
        }
    }

    /** Every console line so far, oldest first. */
    public List<String> getOutput() {
        return Collections.unmodifiableList(output);
    }

    /** Errors thrown by plugin code (handlers, tasks, commands, enabling) and caught by the server. */
    public List<Throwable> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    void reportError(String message, Throwable error) {
        errors.add(error);
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        print("[Server] ERROR: " + message + System.lineSeparator() + trace.toString().stripTrailing());
    }

    /**
     * Whether a sender has a permission: a per-player setting wins, then an op has every
     * permission, then the plugin.yml default (true, false, op, not op); undeclared nodes are op-only.
     */
    boolean hasPermission(String node, boolean op, Map<String, Boolean> overrides) {
        String key = node.toLowerCase(Locale.ROOT);
        if (overrides != null && overrides.containsKey(key)) {
            return overrides.get(key);
        }
        if (op) {
            return true;
        }
        String def = permissionDefaults.get(key);
        return def != null && (def.equals("true") || def.equals("not op") || def.equals("!op") || def.equals("notop"));
    }

    int nextEntityId() {
        return nextEntityId++;
    }

    // ----- Server -----

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        // Matches the name exactly; Paper looks worlds up by lower-cased name, so "World" finds
        // this world there but gives null here.
        return world.getName().equals(name) ? world : null;
    }

    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return world.getEntity(uuid);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.isOnline() && player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public ConsoleSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (without the slash) for a sender. */
    private void dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            reportError("Command '/" + commandLine + "' failed", exception);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
    }

    /** Suggestions for a partly typed command line (without the slash), as a client's tab key asks. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public <E extends Event> E callEvent(E event) {
        pluginManager.callEvent(event);
        return event;
    }

    // ----- lookups for tests and the console -----

    /** The enabled or disabled plugin of that name, or null. */
    public JavaPlugin getPlugin(String name) {
        for (PluginInfo info : plugins) {
            if (info.getName().equalsIgnoreCase(name)) {
                return info.plugin;
            }
        }
        return null;
    }

    /** A player who joined during this run (online or not), or null. */
    public StandInPlayer getKnownPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The entity in the world with that number, or null. */
    StandInEntity getEntityByNumber(int number) {
        for (Entity entity : world.getEntities()) {
            if (entity.getEntityId() == number) {
                return (StandInEntity) entity;
            }
        }
        return null;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        if (!player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is not online");
        }
        return player;
    }

    // ----- actions (the console lines call these) -----

    /**
     * The player joins: the first time at 0.5 65 0.5 in survival and not op, later where they left
     * (in this run or before a restart). Fires PlayerJoinEvent.
     */
    public StandInPlayer join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("Invalid player name: " + name);
        }
        String key = name.toLowerCase(Locale.ROOT);
        StandInPlayer player = players.get(key);
        if (player == null) {
            WorldStore.PlayerRecord record = savedPlayers.remove(key);
            if (record == null) {
                player = new StandInPlayer(world, name, new Location(world, 0.5D, 65.0D, 0.5D), nextEntityId());
            } else {
                Location at = new Location(world, record.x(), record.y(), record.z(), record.yaw(), record.pitch());
                player = new StandInPlayer(world, record.name(), at, nextEntityId());
                player.setGameMode(record.gameMode());
                player.setOp(record.op());
                player.getInventory().setItemInMainHand(record.mainHand());
            }
            players.put(key, player);
        }
        if (player.isOnline()) {
            throw new IllegalStateException(player.getName() + " is already online");
        }
        player.setOnline(true);
        callEvent(new PlayerJoinEvent(player));
        // Always this fixed line: a join message set or cleared by a handler is ignored, while
        // Paper broadcasts the event's join message.
        print(player.getName() + " joined the game");
        return player;
    }

    /** The player gets every permission. */
    public void op(String name) {
        online(name).setOp(true);
    }

    /** Fires PlayerQuitEvent while the player is still online, then takes them offline. */
    public void quit(String name) {
        StandInPlayer player = online(name);
        callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        // Fixed line; unlike Paper, a quit message set on the event is not used.
        print(player.getName() + " left the game");
    }

    /** Fires PlayerDeathEvent; the player stays where they are, with no motion. */
    public void die(String name) {
        StandInPlayer player = online(name);
        callEvent(new PlayerDeathEvent(player));
        // The event's death message, drops and kept inventory are not applied, and there is no
        // respawn; Paper acts on all of them.
        print(player.getName() + " died");
        player.setVelocity(new Vector(0, 0, 0));
    }

    /** The main hand holds {@code amount} of the material (AIR empties it); returns the hand's live stack. */
    public ItemStack hold(String name, Material material, int amount) {
        StandInPlayer player = online(name);
        player.getInventory().setItemInMainHand(material.isAir() ? null : new ItemStack(material, amount));
        return player.getInventory().getItemInMainHand();
    }

    public void mode(String name, GameMode mode) {
        online(name).setGameMode(mode);
    }

    public void sneak(String name, boolean sneaking) {
        online(name).setSneaking(sneaking);
    }

    /** Player.teleport to x y z, keeping where the player looks; fires PlayerTeleportEvent. */
    public boolean tp(String name, double x, double y, double z) {
        Location at = online(name).getLocation();
        return tp(name, x, y, z, at.getYaw(), at.getPitch());
    }

    /** Player.teleport to x y z looking along yaw and pitch; fires PlayerTeleportEvent. */
    public boolean tp(String name, double x, double y, double z, float yaw, float pitch) {
        return online(name).teleport(new Location(world, x, y, z, yaw, pitch));
    }

    /** Places a block without any event. */
    public void set(int x, int y, int z, Material material) {
        world.getBlockAt(x, y, z).setType(material, false);
    }

    /** Fires BlockBreakEvent; the block becomes AIR unless a handler cancelled it. Returns whether it broke. */
    public boolean breakBlock(String name, int x, int y, int z) {
        online(name);
        Block block = world.getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("There is no block at " + x + " " + y + " " + z);
        }
        if (callEvent(new BlockBreakEvent(block)).isCancelled()) {
            return false;
        }
        // No items drop and no BlockDropItemEvent fires, unlike Paper, where a break in survival
        // can drop the block's items.
        block.setType(Material.AIR, true);
        return true;
    }

    /** Sets the redstone power at the block (0..15), then fires BlockRedstoneEvent. */
    public void power(int x, int y, int z, int level) {
        // The level is stored before the event and a handler cannot change it; Paper's
        // BlockRedstoneEvent carries old and new current and applies the handler's new current.
        world.setPower(x, y, z, level);
        callEvent(new BlockRedstoneEvent(world.getBlockAt(x, y, z)));
    }

    /** Right-click on the block with the main hand: PlayerInteractEvent with the live hand stack (null when empty). */
    public PlayerInteractEvent click(String name, int x, int y, int z) {
        StandInPlayer player = online(name);
        // Only a main-hand event fires and nothing follows it; Paper may also fire one for the off
        // hand and then use the item or block.
        return callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                world.getBlockAt(x, y, z), EquipmentSlot.HAND));
    }

    /** Right-click on an entity with the main hand: PlayerInteractEntityEvent. */
    public void use(String name, Entity entity) {
        callEvent(new PlayerInteractEntityEvent(online(name), target(entity), EquipmentSlot.HAND));
    }

    /** Left-click on an entity: PrePlayerAttackEntityEvent. */
    public void hit(String name, Entity entity) {
        // Nothing follows the event: no damage and no EntityDamageByEntityEvent, unlike an attack
        // in Paper.
        callEvent(new PrePlayerAttackEntityEvent(online(name), target(entity)));
    }

    private static Entity target(Entity entity) {
        if (entity == null || !entity.isValid()) {
            throw new IllegalArgumentException("No such entity in the world");
        }
        return entity;
    }

    public void tick() {
        tick(1);
    }

    /** Runs ticks: each advances the game time, runs the tasks due, then moves the online players. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && running; i++) {
            currentTick++;
            world.advanceTime();
            scheduler.runTick(currentTick);
            for (StandInPlayer player : new ArrayList<>(players.values())) {
                player.tickMovement();
            }
        }
    }

    /** Runs a command as the console, e.g. "chains reload". */
    public void command(String commandLine) {
        dispatchCommand(console, commandLine);
    }

    /** Runs a command as a player, e.g. "chains reload". */
    public void command(String name, String commandLine) {
        dispatchCommand(online(name), commandLine);
    }
}
