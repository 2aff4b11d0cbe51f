package me.openai.hangingchains;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ChainManager {

    private final HangingChainsPlugin plugin;
    private final NamespacedKey managedKey;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey potIdKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;
    private final NamespacedKey renderGenerationKey;

    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<BlockKey, Set<String>> linksByAnchor = new HashMap<>();
    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();
    private final Map<String, String> renderGenerationsByLink = new HashMap<>();
    private final Map<String, String> pairToId = new HashMap<>();

    private final Map<String, ChainLantern> lanternsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> lanternIdsByLink = new HashMap<>();

    private final Map<String, ChainFlag> flagsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> flagIdsByLink = new HashMap<>();

    private final Map<String, ChainEndRod> endRodsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> endRodIdsByLink = new HashMap<>();

    private final Map<String, ChainPot> potsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> potIdsByLink = new HashMap<>();

    private final Map<String, List<BlockKey>> lightBlocksByLink = new HashMap<>();
    private File dataFile;
    private YamlConfiguration dataConfig;

    public void handleEndRodPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || usedItem == null || usedItem.getType() != Material.END_ROD) {
            return;
        }
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!"segment".equals(displayType)) {
            return;
        }

        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null || segmentIndex == null || segmentCount == null || segmentCount < 1) {
            return;
        }

        ChainLink link = linksById.get(linkId);
        if (link == null) {
            return;
        }
        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }
        // Only one decoration of any kind is allowed per segment. This check must run before the
        // item is consumed, so a rejected placement costs the player nothing.
        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount) || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
            || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount) || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // Creative players place for free. In other modes a stack that is already empty is
        // rejected rather than driven below zero.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        // Maps the clicked segment to the fractional position of its midpoint along the chain,
        // clamped to [0, 1]. For example, segment 2 of 5 gives (2 + 0.5) / 5 = 0.5, so the rod
        // sits at the middle of that segment and progressToSegmentIndex maps it back to the same
        // segment while the segment count stays unchanged.
        double progress = Math.max(0.0, Math.min(1.0, (segmentIndex + 0.5) / segmentCount));
        ChainEndRod endRod = new ChainEndRod(UUID.randomUUID().toString(), link.id(), progress);
        addEndRod(endRod);
        saveData();
        render(link);
        player.sendMessage(message("end-rod-created"));
    }

    public void handlePotPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || !isFlowerPotItem(usedItem)) {
            return;
        }
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!"segment".equals(displayType)) {
            return;
        }

        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null || segmentIndex == null || segmentCount == null || segmentCount < 1) {
            return;
        }

        ChainLink link = linksById.get(linkId);
        if (link == null) {
            return;
        }
        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }
        // One decoration per segment, checked before the item is consumed, the same as for end
        // rods.
        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount) || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
            || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount) || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        // Same midpoint rule as end rods: segment 0 of 4 gives 0.125. A pot therefore keeps its
        // segment across renders as long as the segment count stays the same.
        double progress = Math.max(0.0, Math.min(1.0, (segmentIndex + 0.5) / segmentCount));
        ChainPot pot = new ChainPot(UUID.randomUUID().toString(), link.id(), progress, Material.FLOWER_POT);
        addPot(pot);
        saveData();
        render(link);
        player.sendMessage(message("pot-created"));
    }

    public void handlePotPlanting(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || !isPottablePlantItem(usedItem)) {
            return;
        }
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!"flower_pot".equals(displayType)) {
            return;
        }

        String potId = pdc.get(potIdKey, PersistentDataType.STRING);
        if (potId == null) {
            return;
        }
        ChainPot pot = potsById.get(potId);
        if (pot == null) {
            return;
        }
        // Only a bare FLOWER_POT can be planted. Any other potted material means the pot already
        // holds a plant.
        if (pot.pottedMaterial() != Material.FLOWER_POT) {
            player.sendMessage(message("pot-already-filled"));
            return;
        }

        // A null result means the item has no potted form. This check runs before the item is
        // consumed, so nothing is lost.
        Material pottedMaterial = pottedMaterialFor(usedItem.getType());
        if (pottedMaterial == null) {
            return;
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        // The pot is rebuilt with the same id, link and progress and only the material changed. It
        // is removed first and then re-added, so the per-link index never holds two pots with that
        // id. Passing false means the empty pot is not dropped.
        ChainPot plantedPot = new ChainPot(pot.id(), pot.linkId(), pot.progress(), pottedMaterial);
        removePot(pot.id(), false, null);
        addPot(plantedPot);
        saveData();

        ChainLink link = linksById.get(plantedPot.linkId());
        if (link != null) {
            render(link);
        }
        player.sendMessage(message("pot-planted"));
    }

    public void handleShearInteract(Player player, Entity clickedDisplay) {
        if (!isManagedDisplay(clickedDisplay)) {
            return;
        }
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if ("lantern".equals(displayType) || "lantern_connector".equals(displayType)) {
            removeLanternByDisplay(clickedDisplay, player, true);
            return;
        }
        if ("flag".equals(displayType)) {
            removeFlagByDisplay(clickedDisplay, player, true);
            return;
        }
        if ("end_rod".equals(displayType)) {
            removeEndRodByDisplay(clickedDisplay, player, true);
            return;
        }
        if ("flower_pot".equals(displayType) || "flower_pot_connector".equals(displayType)) {
            removePotByDisplay(clickedDisplay, player, true);
            return;
        }
        // Shearing a segment removes at most one decoration from it first. The whole link is
        // removed only when that segment carries none.
        if ("segment".equals(displayType)) {
            if (removeDecorationFromSegmentDisplay(clickedDisplay, player, true)) {
                return;
            }
            removeLinkByDisplay(clickedDisplay, player);
        }
    }

    /**
     * Attacking with shears behaves exactly like interacting with them.
     */
    public void handleShearAttack(Player player, Entity clickedDisplay) {
        handleShearInteract(player, clickedDisplay);
    }

    public int removeLinksTouching(Block block, boolean dropChain, boolean saveAfter) {
        BlockKey key = BlockKey.fromBlock(block);
        // Offsetting by 0.5 on each axis gives the block centre, which is used as the drop
        // location for removed chains.
        return removeLinksTouching(key, dropChain, saveAfter, block.getLocation().add(0.5, 0.5, 0.5));
    }

    private boolean removeDecorationFromSegmentDisplay(Entity clickedDisplay, Player player, boolean dropDecor) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null || segmentIndex == null || segmentCount == null || segmentCount < 1) {
            return false;
        }

        // Decorations are matched to this segment by converting their stored progress with the
        // segment count stamped on the display. Lanterns are checked first, then flags, end rods
        // and pots, and only the first match is removed.
        Location dropLocation = clickedDisplay.getLocation();
        for (ChainLantern lantern : getLanterns(linkId)) {
            if (progressToSegmentIndex(lantern.progress(), segmentCount) == segmentIndex) {
                removeLantern(lantern.id(), dropDecor, dropLocation);
                saveData();
                ChainLink link = linksById.get(linkId);
                if (link != null) {
                    render(link);
                }
                player.sendMessage(message("lantern-removed"));
                return true;
            }
        }
        for (ChainFlag flag : getFlags(linkId)) {
            if (progressToSegmentIndex(flag.progress(), segmentCount) == segmentIndex) {
                removeFlag(flag.id(), dropDecor, dropLocation);
                saveData();
                ChainLink link = linksById.get(linkId);
                if (link != null) {
                    render(link);
                }
                player.sendMessage(message("flag-removed"));
                return true;
            }
        }
        for (ChainEndRod endRod : getEndRods(linkId)) {
            if (progressToSegmentIndex(endRod.progress(), segmentCount) == segmentIndex) {
                removeEndRod(endRod.id(), dropDecor, dropLocation);
                saveData();
                ChainLink link = linksById.get(linkId);
                if (link != null) {
                    render(link);
                }
                player.sendMessage(message("end-rod-removed"));
                return true;
            }
        }
        for (ChainPot pot : getPots(linkId)) {
            if (progressToSegmentIndex(pot.progress(), segmentCount) == segmentIndex) {
                removePot(pot.id(), dropDecor, dropLocation);
                saveData();
                ChainLink link = linksById.get(linkId);
                if (link != null) {
                    render(link);
                }
                player.sendMessage(message("pot-removed"));
                return true;
            }
        }
        return false;
    }

    public void removeLinkByDisplay(Entity attackedDisplay, Player player) {
        PersistentDataContainer pdc = attackedDisplay.getPersistentDataContainer();
        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        if (linkId == null) {
            return;
        }
        ChainLink link = linksById.get(linkId);
        if (link == null) {
            return;
        }
        Location dropLocation = attackedDisplay.getLocation();
        removeLink(link.id(), true, dropLocation);
        saveData();
        player.sendMessage(message("removed"));
    }

    public boolean isManagedDisplay(Entity entity) {
        return entity != null
            && entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE);
    }

    public boolean isFlowerPotDisplay(Entity entity) {
        if (!isManagedDisplay(entity)) {
            return false;
        }
        String displayType = entity.getPersistentDataContainer().get(displayTypeKey, PersistentDataType.STRING);
        return "flower_pot".equals(displayType);
    }

    /**
     * Removes every managed display in all loaded worlds and then forgets the tracked entity ids
     * and render generations. Any display loaded afterwards fails the generation check in
     * handleEntitiesLoad and is discarded.
     */
    public void cleanupDisplays() {
        for (World world : Bukkit.getWorlds()) {
            // Iterates over a copy so that removing entities does not change the list being
            // walked.
            List<Entity> snapshot = new ArrayList<>(world.getEntities());
            for (Entity entity : snapshot) {
                if (isManagedDisplay(entity)) {
                    entity.remove();
                }
            }
        }
        displaysByLink.clear();
        renderGenerationsByLink.clear();
    }

    /**
     * Called as entities load from chunks. Only displays whose stored generation equals the link's
     * current render generation are kept and re-registered, without duplicates. Displays without a
     * generation tag are removed as well.
     */
    public void handleEntitiesLoad(List<Entity> entities) {
        for (Entity entity : entities) {
            if (!isManagedDisplay(entity)) {
                continue;
            }
            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
            String generation = pdc.get(renderGenerationKey, PersistentDataType.STRING);
            String currentGeneration = linkId == null ? null : renderGenerationsByLink.get(linkId);
            // Displays from an unknown link or an older render are stale
            if (linkId == null || !linksById.containsKey(linkId) || generation == null || !generation.equals(currentGeneration)) {
                entity.remove();
                continue;
            }

            List<UUID> registered = displaysByLink.computeIfAbsent(linkId, ignored -> new ArrayList<>());
            if (!registered.contains(entity.getUniqueId())) {
                registered.add(entity.getUniqueId());
            }
        }
    }

    /**
     * Clears each distinct light block once, even when several lanterns share a block, and then
     * drops the per-link light tracking.
     */
    private void cleanupTrackedLights() {
        Set<BlockKey> uniqueBlocks = new HashSet<>();
        for (ChainLantern lantern : lanternsById.values()) {
            if (lantern.lightBlock() != null) {
                uniqueBlocks.add(lantern.lightBlock());
            }
        }
        for (BlockKey key : uniqueBlocks) {
            clearLightBlock(key);
        }
        lightBlocksByLink.clear();
    }

    /**
     * A failure to create the folder or file is only logged. loadConfiguration still runs, and a
     * missing or unreadable file produces an empty configuration.
     */
    private void loadDataFile() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                if (!dataFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create data.yml");
                }
            } catch (IOException exception) {
                plugin.getLogger().severe("Failed to create data.yml: " + exception.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Rebuilds all in-memory indexes from data.yml. Links are loaded first because every
     * decoration is kept only if its link-id matches a loaded link. Display and generation maps
     * are not cleared here.
     */
    private void loadData() {
        linksById.clear();
        linksByAnchor.clear();
        pairToId.clear();
        lanternsById.clear();
        lanternIdsByLink.clear();
        flagsById.clear();
        flagIdsByLink.clear();
        endRodsById.clear();
        endRodIdsByLink.clear();
        potsById.clear();
        potIdsByLink.clear();
        lightBlocksByLink.clear();

        if (dataConfig.isConfigurationSection("chains")) {
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("chains")).getKeys(false)) {
                String path = "chains." + id + ".";
                // Entries without a world are skipped. The second anchor reuses the same world, so
                // a link never spans worlds.
                String worldName = dataConfig.getString(path + "world");
                if (worldName == null) {
                    continue;
                }
                // Unknown or unsupported materials fall back to the default chain material instead
                // of dropping the link.
                Material material = Material.matchMaterial(dataConfig.getString(path + "material", "IRON_CHAIN"));
                if (material == null || !SUPPORTED_CHAIN_MATERIALS.contains(material)) {
                    material = defaultChainMaterial();
                }
                BlockKey first = new BlockKey(worldName,
                    dataConfig.getInt(path + "first.x"),
                    dataConfig.getInt(path + "first.y"),
                    dataConfig.getInt(path + "first.z"));
                BlockKey second = new BlockKey(worldName,
                    dataConfig.getInt(path + "second.x"),
                    dataConfig.getInt(path + "second.y"),
                    dataConfig.getInt(path + "second.z"));

                // Anchors are validated only when the world is loaded. Links in unloaded worlds
                // are kept without checking their blocks.
                World world = Bukkit.getWorld(worldName);
                if (world != null && (!isValidAnchor(world, first) || !isValidAnchor(world, second))) {
                    continue;
                }
                addLink(new ChainLink(id, first, second, material));
            }
        }

        if (dataConfig.isConfigurationSection("lanterns")) {
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("lanterns")).getKeys(false)) {
                String path = "lanterns." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }
                Material material = Material.matchMaterial(dataConfig.getString(path + "material", Material.LANTERN.name()));
                if (material == null || !SUPPORTED_LANTERN_MATERIALS.contains(material)) {
                    material = Material.LANTERN;
                }
                String worldName = dataConfig.getString(path + "light.world");
                BlockKey lightBlock = null;
                if (worldName != null) {
                    lightBlock = new BlockKey(worldName,
                        dataConfig.getInt(path + "light.x"),
                        dataConfig.getInt(path + "light.y"),
                        dataConfig.getInt(path + "light.z"));
                }
                addLantern(new ChainLantern(id, linkId, clamp01(dataConfig.getDouble(path + "progress")), material, lightBlock));
            }
        }

        if (dataConfig.isConfigurationSection("flags")) {
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("flags")).getKeys(false)) {
                String path = "flags." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }
                // Flags whose stored item is not a valid flag item are dropped. The amount is
                // forced to 1 because each flag represents a single item.
                ItemStack item = dataConfig.getItemStack(path + "item");
                if (!isFlagItem(item)) {
                    continue;
                }
                item.setAmount(1);
                addFlag(new ChainFlag(id, linkId, clamp01(dataConfig.getDouble(path + "progress")), item));
            }
        }

        if (dataConfig.isConfigurationSection("end-rods")) {
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("end-rods")).getKeys(false)) {
                String path = "end-rods." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }
                addEndRod(new ChainEndRod(id, linkId, clamp01(dataConfig.getDouble(path + "progress"))));
            }
        }

        if (dataConfig.isConfigurationSection("pots")) {
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("pots")).getKeys(false)) {
                String path = "pots." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }
                // Pot materials fall back to an empty FLOWER_POT unless they are a block named
                // POTTED_*. This keeps invalid or non-potted entries from rendering as something
                // else.
                Material pottedMaterial = Material.matchMaterial(dataConfig.getString(path + "material", Material.FLOWER_POT.name()));
                if (pottedMaterial == null || (!pottedMaterial.isBlock() && pottedMaterial != Material.FLOWER_POT)) {
                    pottedMaterial = Material.FLOWER_POT;
                }
                if (pottedMaterial != Material.FLOWER_POT && !pottedMaterial.name().startsWith("POTTED_")) {
                    pottedMaterial = Material.FLOWER_POT;
                }
                addPot(new ChainPot(id, linkId, clamp01(dataConfig.getDouble(path + "progress")), pottedMaterial));
            }
        }

        // Writing back immediately drops every entry that was skipped or normalised above from the
        // file.
        saveData();
    }

    private boolean isValidAnchor(World world, BlockKey key) {
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        return isSupportedAnchor(block);
    }

    /**
     * Does nothing until loadDataFile has run. Each section is cleared before it is rewritten, so
     * removed objects do not persist. A lantern's light keys are written only when it has a light
     * block. Save errors are logged and not thrown.
     */
    public void saveData() {
        if (dataConfig == null || dataFile == null) {
            return;
        }
        dataConfig.set("chains", null);
        for (ChainLink link : linksById.values()) {
            String base = "chains." + link.id() + ".";
            // Only the first anchor's world is stored. The loader applies it to both anchors.
            dataConfig.set(base + "world", link.first().world());
            dataConfig.set(base + "material", link.material().name());
            dataConfig.set(base + "first.x", link.first().x());
            dataConfig.set(base + "first.y", link.first().y());
            dataConfig.set(base + "first.z", link.first().z());
            dataConfig.set(base + "second.x", link.second().x());
            dataConfig.set(base + "second.y", link.second().y());
            dataConfig.set(base + "second.z", link.second().z());
        }

        dataConfig.set("lanterns", null);
        for (ChainLantern lantern : lanternsById.values()) {
            String base = "lanterns." + lantern.id() + ".";
            dataConfig.set(base + "link-id", lantern.linkId());
            dataConfig.set(base + "progress", lantern.progress());
            dataConfig.set(base + "material", lantern.material().name());
            if (lantern.lightBlock() != null) {
                dataConfig.set(base + "light.world", lantern.lightBlock().world());
                dataConfig.set(base + "light.x", lantern.lightBlock().x());
                dataConfig.set(base + "light.y", lantern.lightBlock().y());
                dataConfig.set(base + "light.z", lantern.lightBlock().z());
            }
        }

        dataConfig.set("flags", null);
        for (ChainFlag flag : flagsById.values()) {
            String base = "flags." + flag.id() + ".";
            dataConfig.set(base + "link-id", flag.linkId());
            dataConfig.set(base + "progress", flag.progress());
            dataConfig.set(base + "item", flag.item());
        }

        dataConfig.set("end-rods", null);
        for (ChainEndRod endRod : endRodsById.values()) {
            String base = "end-rods." + endRod.id() + ".";
            dataConfig.set(base + "link-id", endRod.linkId());
            dataConfig.set(base + "progress", endRod.progress());
        }

        dataConfig.set("pots", null);
        for (ChainPot pot : potsById.values()) {
            String base = "pots." + pot.id() + ".";
            dataConfig.set(base + "link-id", pot.linkId());
            dataConfig.set(base + "progress", pot.progress());
            dataConfig.set(base + "material", pot.pottedMaterial().name());
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save data.yml: " + exception.getMessage());
        }
    }

}
