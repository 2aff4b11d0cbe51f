/*
 * Starts the plugin and routes player, block and world events to one ChainManager, which receives
 * every chain, pot and zipline action. On enable it writes the default config and language files
 * and loads the chosen language. It then builds and initializes the manager before it registers
 * listeners and the chains command, so no handler runs before the manager exists. Interaction
 * handlers filter by hand, permission and held item, cancel the vanilla action and delegate to one
 * manager method. Lifecycle handlers forward quits, joins, deaths, teleports and entity loads to
 * the manager. Messages resolve in three steps: the selected language file with its bundled copy
 * as defaults, then the bundled ru file, then the main config.
 */
package me.openai.hangingchains;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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

public final class HangingChainsPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Only these codes are accepted for the language setting, and any other value falls back to
     * ru; saveLanguageFiles copies one lang/<code>.yml per entry.
     */
    private static final Set<String> SUPPORTED_LANGUAGES = new HashSet<>(List.of("ru", "en", "de", "es", "tt", "kk"));

    /**
     * Assigned in onEnable; most handlers call it without a null check, so they rely on onEnable
     * having completed.
     */
    private ChainManager chainManager;
    /**
     * The on-disk file for the selected language, with the bundled copy of the same language set
     * as defaults for keys it lacks.
     */
    private FileConfiguration languageConfig;
    /**
     * Bundled ru messages, which message() consults when the selected language has no value for a
     * key.
     */
    private FileConfiguration russianFallbackConfig;

    @Override
    public void onEnable() {
        // Order matters: the config must exist before reloadLanguage reads its language key, and
        // the language files must exist before they are loaded.
        saveDefaultConfig();
        saveLanguageFiles();
        reloadLanguage();
        chainManager = new ChainManager(this);
        chainManager.initialize();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when plugin.yml does not declare chains; the plugin then runs
        // without the command instead of failing to enable.
        if (getCommand("chains") != null) {
            getCommand("chains").setExecutor(this);
            getCommand("chains").setTabCompleter(this);
        }
        getLogger().info("HangingChains enabled.");
    }

    /**
     * Copies a bundled file only when it is absent, so edits made to the data-folder copies
     * survive restarts and reloads.
     */
    private void saveLanguageFiles() {
        for (String language : SUPPORTED_LANGUAGES) {
            File file = new File(getDataFolder(), "lang/" + language + ".yml");
            if (!file.exists()) {
                saveResource("lang/" + language + ".yml", false);
            }
        }
    }

    public void reloadLanguage() {
        // Example: a value of " EN " is trimmed and lowercased to en; "fr" is not in the set, so a
        // warning is logged and ru is used; a missing key yields the ru default.
        String language = getConfig().getString("language", "ru");
        language = language == null ? "ru" : language.trim().toLowerCase(Locale.ROOT);
        if (!SUPPORTED_LANGUAGES.contains(language)) {
            getLogger().warning("Unknown language '" + language + "'. Falling back to ru.");
            language = "ru";
        }
        File languageFile = new File(getDataFolder(), "lang/" + language + ".yml");
        // Recreates the file if it was deleted after startup, so loadConfiguration reads real
        // content instead of an empty configuration.
        if (!languageFile.exists()) {
            saveResource("lang/" + language + ".yml", false);
        }
        languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        // Reread from the jar on every call; it stays null if the resource is missing or
        // unreadable.
        russianFallbackConfig = loadBundledLanguage("ru");
        FileConfiguration bundledSelected = loadBundledLanguage(language);
        if (bundledSelected != null) {
            // With defaults set, getString returns the bundled value for keys the on-disk file
            // lacks, so new keys work without editing the data-folder file.
            languageConfig.setDefaults(bundledSelected);
        }
    }

    private FileConfiguration loadBundledLanguage(String language) {
        // Reads from inside the plugin jar, not the data folder; try-with-resources closes the
        // stream, and any failure is logged and returned as null rather than aborting the reload.
        try (InputStream inputStream = getResource("lang/" + language + ".yml")) {
            if (inputStream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            getLogger().warning("Could not load bundled language file lang/" + language + ".yml: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Looks up messages.<path> in order: the selected language with its bundled defaults, the
     * bundled ru file, then the main config; if all three miss, it returns a visible placeholder
     * naming the path.
     */
    public String message(String path) {
        String key = "messages." + path;
        if (languageConfig != null) {
            String value = languageConfig.getString(key);
            if (value != null) {
                return value;
            }
        }
        if (russianFallbackConfig != null) {
            String value = russianFallbackConfig.getString(key);
            if (value != null) {
                return value;
            }
        }
        return getConfig().getString(key, "§cMissing message: " + path);
    }

    @Override
    public void onDisable() {
        // Guarded because onDisable can run after an onEnable that failed before the manager was
        // assigned.
        if (chainManager != null) {
            chainManager.shutdown();
        }
    }

    /**
     * HIGHEST with ignoreCancelled runs after lower-priority listeners and skips clicks they
     * already cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onChainUse(PlayerInteractEvent event) {
        // Interact events fire once per hand, so accepting only the main hand keeps one click from
        // being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("hangingchains.use")) {
            return;
        }
        ItemStack item = event.getItem();
        // An empty hand gives a null item, which is mapped to AIR so the SHEARS comparison below
        // needs no null check.
        Material material = item == null ? Material.AIR : item.getType();

        // Chain placement is tested before shears, and cancelling the event stops the vanilla use
        // of the anchor block.
        if (chainManager.isSupportedChainItem(item) && chainManager.isSupportedAnchor(clicked)) {
            event.setCancelled(true);
            chainManager.handleChainPlacement(player, clicked, item);
            return;
        }
        if (material == Material.SHEARS && chainManager.isSupportedAnchor(clicked)) {
            // Sneaking is required by default; setting require-sneak-to-remove to false lets a
            // plain right-click with shears remove links.
            boolean requireSneak = getConfig().getBoolean("require-sneak-to-remove", true);
            if (requireSneak && !player.isSneaking()) {
                return;
            }
            event.setCancelled(true);
            // The returned count only decides which message the player gets.
            int removed = chainManager.removeLinksTouching(clicked, true, true);
            if (removed > 0) {
                player.sendMessage(chainManager.message("removed"));
            } else {
                player.sendMessage(chainManager.message("nothing-to-remove"));
            }
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onDisplayInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Entity clicked = event.getRightClicked();
        if (!chainManager.isManagedDisplay(clicked)) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("hangingchains.use")) {
            return;
        }
        // Reads the main-hand item directly, which the hand check above makes the clicking hand;
        // unlike getItem on block events, this returns AIR rather than null.
        ItemStack item = player.getInventory().getItemInMainHand();
        Material material = item.getType();

        // The first match wins, in this order: hoe, planting into a pot display, pot, lantern, end
        // rod, flag, then shears; planting applies only when the clicked display is a flower pot.
        if (chainManager.isHoeItem(item)) {
            event.setCancelled(true);
            chainManager.handleZiplineUse(player, clicked);
            return;
        }
        if (chainManager.isFlowerPotDisplay(clicked) && chainManager.isPottablePlantItem(item)) {
            event.setCancelled(true);
            chainManager.handlePotPlanting(player, clicked, item);
            return;
        }
        if (chainManager.isFlowerPotItem(item)) {
            event.setCancelled(true);
            chainManager.handlePotPlacement(player, clicked, item);
            return;
        }
        if (chainManager.isSupportedLanternItem(item)) {
            event.setCancelled(true);
            chainManager.handleLanternPlacement(player, clicked, item);
            return;
        }
        if (material == Material.END_ROD) {
            event.setCancelled(true);
            chainManager.handleEndRodPlacement(player, clicked, item);
            return;
        }
        if (chainManager.isFlagItem(item)) {
            event.setCancelled(true);
            chainManager.handleFlagPlacement(player, clicked, item);
            return;
        }
        // Shears are tested last, so any earlier item match takes precedence; the same sneak rule
        // as anchor removal applies.
        if (material == Material.SHEARS) {
            boolean requireSneak = getConfig().getBoolean("require-sneak-to-remove", true);
            if (requireSneak && !player.isSneaking()) {
                return;
            }
            event.setCancelled(true);
            chainManager.handleShearInteract(player, clicked);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A pending selection is dropped, while the ride is only paused, and onPlayerJoin
        // schedules it to resume on the next join.
        chainManager.clearPendingSelection(event.getPlayer());
        chainManager.pauseZiplineForDisconnect(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        chainManager.scheduleZiplineResume(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Death cancels the ride outright, whereas quitting only pauses it.
        chainManager.cancelZipline(event.getEntity());
    }

    /**
     * At MONITOR with ignoreCancelled, this only sees teleports that no other listener cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        chainManager.handleSuccessfulPlayerTeleport(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Forwards each batch of loaded entities unfiltered; the manager decides which of them
        // concern it.
        chainManager.handleEntitiesLoad(event.getEntities());
    }

    /**
     * Breaking an anchor removes every link touching it, and MONITOR with ignoreCancelled means
     * this happens only when the break goes through.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onAnchorBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!chainManager.isSupportedAnchor(block)) {
            return;
        }
        chainManager.removeLinksTouching(block, true, true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRedstoneChange(BlockRedstoneEvent event) {
        // Any redstone change in any world triggers a manager-wide update, and the event itself is
        // not inspected.
        if (chainManager != null) {
            chainManager.handleRedstonePowerChange();
        }
    }

    /**
     * Left-clicks on managed displays: a hoe goes to zipline use, shears go to the shear attack
     * handler, and any other item leaves the attack untouched.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onAttackDisplay(PrePlayerAttackEntityEvent event) {
        Entity attacked = event.getAttacked();
        if (!chainManager.isManagedDisplay(attacked)) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("hangingchains.use")) {
            return;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (chainManager.isHoeItem(mainHand)) {
            event.setCancelled(true);
            chainManager.handleZiplineUse(player, attacked);
            return;
        }
        if (mainHand.getType() != Material.SHEARS) {
            return;
        }
        event.setCancelled(true);
        chainManager.handleShearAttack(player, attacked);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the exact single argument "reload" is a subcommand, and everything else prints
        // usage; returning true keeps Bukkit from also printing the plugin.yml usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("hangingchains.admin")) {
                sender.sendMessage(chainManager.message("no-permission"));
                return true;
            }
            // reloadConfig runs first so reloadLanguage reads the new language setting, and the
            // manager reloads last, after the messages are current.
            reloadConfig();
            saveLanguageFiles();
            reloadLanguage();
            chainManager.reload();
            sender.sendMessage(chainManager.message("reloaded"));
            return true;
        }
        sender.sendMessage("§e/" + label + " reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty argument also matches, because every string starts with "", so pressing tab on
        // an empty argument suggests reload.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }
}
