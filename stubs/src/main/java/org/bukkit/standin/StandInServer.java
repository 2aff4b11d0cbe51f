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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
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
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: one world named "world", the plugins given at start, players, a scheduler
 * and an event bus. Time passes only through {@link #tick(int)}. The same actions are reachable
 * from Java (tests) and as console lines ({@link #runLine(String)}, {@link #main(String[])}).
 */
public final class StandInServer implements Server {
    public static final String WORLD_NAME = "world";

    private final Path workDir;
    private final List<Path> pluginPaths;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final ConsoleLogger logger;
    private final ConsoleSender console = new ConsoleSender(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInWorld world;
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
        this.logger = new ConsoleLogger(this, "Server");
        this.world = new StandInWorld(this, WORLD_NAME);
        this.store = new WorldStore(this, world);
    }

    // =====================================================================================
    // Starting and stopping
    // =====================================================================================

    /** Console entry point: the arguments are plugin jars; the working folder is the current one. */
    public static void main(String[] args) throws IOException {
        List<Path> jars = Arrays.stream(args).map(Path::of).collect(Collectors.toList());
        StandInServer server = start(Path.of("").toAbsolutePath(), jars, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.print("> " + line);
            server.runLine(line);
        }
        server.stop();
    }

    /** Starts a server printing to standard output. */
    public static StandInServer start(Path workDir, List<Path> plugins) {
        return start(workDir, plugins, System.out);
    }

    /**
     * Starts a server on a working folder: loads the saved world, loads and enables the plugins
     * (jars or folders holding plugin.yml and classes), then brings back the saved entities with
     * an EntitiesLoadEvent per chunk. Console lines go to {@code out} (null: recorded only).
     */
    public static StandInServer start(Path workDir, List<Path> plugins, PrintStream out) {
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("A server is already running; stop it first");
        }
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
                if (getPlugin(info.getName()) != null) {
                    info.getClassLoader().close();
                    throw new IOException("A plugin named " + info.getName() + " is already loaded");
                }
                plugins.add(info);
                pluginManager.addPlugin(info.getPlugin());
                registerCommands(info.getPlugin(), info);
                permissionDefaults.putAll(info.getPermissionDefaults());
            } catch (IOException | RuntimeException | LinkageError exception) {
                reportError("Could not load plugin " + path, exception);
            }
        }
        for (PluginInfo info : plugins) {
            try {
                info.getPlugin().onLoad();
            } catch (Throwable error) {
                reportError("Error initializing " + info.getName(), error);
            }
        }
        for (PluginInfo info : plugins) {
            enable(info);
        }
        List<StandInEntity> loaded = store.loadEntities(saved);
        Map<StandInChunk, List<Entity>> byChunk = new LinkedHashMap<>();
        for (StandInEntity entity : loaded) {
            world.addEntity(entity);
            byChunk.computeIfAbsent((StandInChunk) world.getChunkAt(entity.getLocation()), chunk -> new ArrayList<>()).add(entity);
        }
        for (Map.Entry<StandInChunk, List<Entity>> entry : byChunk.entrySet()) {
            callEvent(new EntitiesLoadEvent(entry.getKey(), entry.getValue()));
        }
    }

    private void registerCommands(JavaPlugin plugin, PluginInfo info) {
        for (Map.Entry<String, Map<String, Object>> entry : info.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> settings = entry.getValue();
            if (settings.get("description") != null) {
                command.setDescription(settings.get("description").toString());
            }
            if (settings.get("usage") != null) {
                command.setUsage(settings.get("usage").toString());
            }
            if (settings.get("permission") != null) {
                command.setPermission(settings.get("permission").toString());
            }
            if (settings.get("permission-message") != null) {
                command.setPermissionMessage(settings.get("permission-message").toString());
            }
            List<String> aliases = new ArrayList<>();
            Object rawAliases = settings.get("aliases");
            if (rawAliases instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (rawAliases != null) {
                aliases.add(rawAliases.toString());
            }
            command.setAliases(aliases);
            String prefix = info.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(prefix + command.getName().toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    private void enable(PluginInfo info) {
        JavaPlugin plugin = info.getPlugin();
        if (info.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin);
        info.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable error) {
            reportError("Error occurred while enabling " + plugin + " (Is it up to date?)", error);
            disable(info);
        }
    }

    private void disable(PluginInfo info) {
        JavaPlugin plugin = info.getPlugin();
        if (!info.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin);
        info.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable error) {
            reportError("Error occurred while disabling " + plugin, error);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /**
     * Disables the plugins (last loaded first), takes every player offline, saves the world and
     * the players under the working folder, and frees Bukkit for the next server.
     */
    public void stop() {
        if (!running) {
            return;
        }
        List<PluginInfo> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (PluginInfo info : reversed) {
            disable(info);
        }
        for (StandInPlayer player : players.values()) {
            if (player.isOnline()) {
                player.setOnline(false);
            }
        }
        try {
            store.save(players.values(), savedPlayers.values());
        } catch (IOException | RuntimeException exception) {
            reportError("Could not save the world", exception);
        }
        for (PluginInfo info : plugins) {
            try {
                info.getClassLoader().close();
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

    public Path getWorkDir() {
        return workDir;
    }

    // =====================================================================================
    // Console output, errors, permissions
    // =====================================================================================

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

    // =====================================================================================
    // Server
    // =====================================================================================

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.21.9-stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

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
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    /** The world "world". */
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
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (StandInPlayer player : players.values()) {
            if (player.isOnline() && player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<StandInPlayer> online = new ArrayList<>();
        for (StandInPlayer player : players.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return Collections.unmodifiableList(online);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    /** Parses "minecraft:light[level=10]", "light[level=10]" or "oak_fence". */
    @Override
    public BlockData createBlockData(String data) {
        String text = data.trim();
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown block '" + name + "'");
        }
        return material.createBlockData(bracket < 0 ? null : text.substring(bracket));
    }

    /** Runs a command line (without the slash) for a sender. False when there is no such command. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            reportError("Command '/" + line + "' failed", exception);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Suggestions for a partly typed command line (without the slash), as a client's tab key asks. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, PluginCommand> entry : commands.entrySet()) {
                if (entry.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && entry.getValue().testPermissionSilent(sender)) {
                    names.add(entry.getKey());
                }
            }
            return names;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Calls the event's handlers. */
    public <E extends Event> E callEvent(E event) {
        pluginManager.callEvent(event);
        return event;
    }

    // =====================================================================================
    // Lookups for tests
    // =====================================================================================

    /** The enabled or disabled plugin of that name, or null. */
    public JavaPlugin getPlugin(String name) {
        for (PluginInfo info : plugins) {
            if (info.getName().equalsIgnoreCase(name)) {
                return info.getPlugin();
            }
        }
        return null;
    }

    /** A player who joined during this run (online or not), or null. */
    public StandInPlayer getKnownPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The entity in the world with that number, or null. */
    public StandInEntity getEntityByNumber(int number) {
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

    // =====================================================================================
    // Actions (the console lines call these)
    // =====================================================================================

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
                player = new StandInPlayer(world, name, world.getSpawnLocation(), nextEntityId());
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
        PlayerJoinEvent event = callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
        if (event.getJoinMessage() != null) {
            print(event.getJoinMessage());
        }
        return player;
    }

    /** The player gets every permission. */
    public void op(String name) {
        online(name).setOp(true);
    }

    /** Fires PlayerQuitEvent while the player is still online, then takes them offline. */
    public void quit(String name) {
        StandInPlayer player = online(name);
        PlayerQuitEvent event = callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        player.setOnline(false);
        if (event.getQuitMessage() != null) {
            print(event.getQuitMessage());
        }
    }

    /** Fires PlayerDeathEvent; the player stays where they are, with no motion. */
    public void die(String name) {
        StandInPlayer player = online(name);
        PlayerDeathEvent event = callEvent(new PlayerDeathEvent(player, new ArrayList<>(), 0, player.getName() + " died"));
        if (event.getDeathMessage() != null) {
            print(event.getDeathMessage());
        }
        player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        player.setFallDistance(0.0F);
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
        StandInPlayer player = online(name);
        Location at = player.getLocation();
        return tp(name, x, y, z, at.getYaw(), at.getPitch());
    }

    /** Player.teleport to x y z looking along yaw and pitch; fires PlayerTeleportEvent. */
    public boolean tp(String name, double x, double y, double z, float yaw, float pitch) {
        return online(name).teleport(new Location(world, x, y, z, yaw, pitch), PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    /** Places a block without any event. */
    public void set(int x, int y, int z, Material material) {
        world.getBlockAt(x, y, z).setType(material, false);
    }

    /** Fires BlockBreakEvent; the block becomes AIR unless a handler cancelled it. Returns whether it broke. */
    public boolean breakBlock(String name, int x, int y, int z) {
        StandInPlayer player = online(name);
        Block block = world.getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("There is no block at " + x + " " + y + " " + z);
        }
        BlockBreakEvent event = callEvent(new BlockBreakEvent(block, player));
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR, true);
        return true;
    }

    /** Sets the redstone power at the block (0..15), then fires BlockRedstoneEvent (a handler may change the new current). */
    public BlockRedstoneEvent power(int x, int y, int z, int level) {
        int old = world.getPower(x, y, z);
        int clamped = Math.max(0, Math.min(15, level));
        world.setPower(x, y, z, clamped);
        BlockRedstoneEvent event = callEvent(new BlockRedstoneEvent(world.getBlockAt(x, y, z), old, clamped));
        if (event.getNewCurrent() != clamped) {
            world.setPower(x, y, z, event.getNewCurrent());
        }
        return event;
    }

    /** Right-click on the block with the main hand: PlayerInteractEvent with the live hand stack (null when empty). */
    public PlayerInteractEvent click(String name, int x, int y, int z) {
        StandInPlayer player = online(name);
        ItemStack hand = player.getInventory().getItemInMainHand();
        return callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, world.getBlockAt(x, y, z),
                EquipmentSlot.HAND));
    }

    /** Right-click on an entity with the main hand: PlayerInteractEntityEvent. */
    public PlayerInteractEntityEvent use(String name, Entity entity) {
        StandInPlayer player = online(name);
        checkTarget(entity);
        return callEvent(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
    }

    /** Left-click on an entity: PrePlayerAttackEntityEvent. */
    public PrePlayerAttackEntityEvent hit(String name, Entity entity) {
        StandInPlayer player = online(name);
        checkTarget(entity);
        return callEvent(new PrePlayerAttackEntityEvent(player, entity, true));
    }

    private static void checkTarget(Entity entity) {
        if (entity == null || !entity.isValid()) {
            throw new IllegalArgumentException("No such entity in the world");
        }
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
    public boolean command(String commandLine) {
        return dispatchCommand(console, commandLine);
    }

    /** Runs a command as a player, e.g. "chains reload". */
    public boolean command(String name, String commandLine) {
        return dispatchCommand(online(name), commandLine);
    }

    /** Runs one console line and returns the lines it printed. */
    public List<String> runLine(String line) {
        int before = output.size();
        ConsoleCommands.run(this, line);
        return new ArrayList<>(output.subList(before, output.size()));
    }
}
