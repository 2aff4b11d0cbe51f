package me.openai.hangingchains;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point that wires events and the chains command to the chain and language managers.
 */
public final class HangingChainsPlugin extends JavaPlugin implements Listener, TabExecutor {

    private ChainManager chainManager;
    private LanguageManager languageManager;

    @Override
    public void onEnable() {
        // The config is written first and the language manager loaded before the chain manager is
        // built, since the chain manager may read both when initializing.
        saveDefaultConfig();
        this.languageManager = new LanguageManager(this);
        languageManager.load();
        this.chainManager = new ChainManager(this);
        chainManager.initialize();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is absent from the plugin descriptor, so
        // executor setup is skipped then.
        if (getCommand("chains") != null) {
            getCommand("chains").setExecutor(this);
            getCommand("chains").setTabCompleter(this);
        }

        getLogger().info("HangingChains enabled.");
    }

    @Override
    public void onDisable() {
        // Guards against disable running after onEnable failed before the manager was assigned.
        if (chainManager != null) {
            chainManager.shutdown();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onChainUse(PlayerInteractEvent event) {
        // Only the main hand is handled, so one click does not run twice for both hands.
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
        Material material = item == null ? Material.AIR : item.getType();

        // Placement is checked before shear removal; the event is cancelled so the vanilla use of
        // the held item does not also happen.
        if (chainManager.isSupportedChainItem(item) && chainManager.isSupportedAnchor(clicked)) {
            event.setCancelled(true);
            chainManager.handleChainPlacement(player, clicked, item);
            return;
        }

        if (material == Material.SHEARS && chainManager.isSupportedAnchor(clicked)) {
            // Missing config key defaults to requiring sneak; without sneaking the click falls
            // through uncancelled.
            boolean requireSneak = getConfig().getBoolean("require-sneak-to-remove", true);
            if (!requireSneak || player.isSneaking()) {
                event.setCancelled(true);
                int removed = chainManager.removeLinksTouching(clicked, true, true);
                if (removed > 0) {
                    player.sendMessage(chainManager.message("removed"));
                } else {
                    player.sendMessage(chainManager.message("nothing-to-remove"));
                }
            }
        }
    }

    /**
     * Item checks run in a fixed order: lantern, end rod, flag, then shears; the first match wins.
     */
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

        // Reads the main hand directly because the entity event carries no item.
        ItemStack item = player.getInventory().getItemInMainHand();
        Material material = item.getType();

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

        if (material == Material.SHEARS) {
            boolean requireSneak = getConfig().getBoolean("require-sneak-to-remove", true);
            if (!requireSneak || player.isSneaking()) {
                event.setCancelled(true);
                chainManager.handleShearInteract(player, clicked);
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after other plugins decide, so links are removed only for
     * breaks that actually go ahead.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onAnchorBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!chainManager.isSupportedAnchor(block)) {
            return;
        }

        chainManager.removeLinksTouching(block, false, true);
    }

    /**
     * Shear hits on managed displays are cancelled so the attack does no damage and is handled as
     * a shear action; no permission check is done here.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onAttackDisplay(PrePlayerAttackEntityEvent event) {
        Entity attacked = event.getAttacked();
        if (!chainManager.isManagedDisplay(attacked)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.SHEARS) {
            return;
        }

        event.setCancelled(true);
        chainManager.handleShearAttack(player, attacked);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only "reload" is a subcommand; any other input prints the usage line and still returns
        // true.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("hangingchains.admin")) {
                sender.sendMessage(chainManager.message("no-permission"));
                return true;
            }
            // Config is reloaded before language and chains so both read fresh values.
            reloadConfig();
            languageManager.load();
            chainManager.reload();
            sender.sendMessage(chainManager.message("reloaded"));
            return true;
        }

        sender.sendMessage("§e/" + label + " reload");
        return true;
    }

    public LanguageManager lang() {
        return languageManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }
}
