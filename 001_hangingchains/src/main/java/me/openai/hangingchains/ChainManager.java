package me.openai.hangingchains;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Chain;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Owns every chain link between two anchor blocks and the lanterns, flags and end rods hung on it.
 * It keeps the in-memory indexes, data.yml and the spawned display entities in step. Display
 * entities are never saved as state: they are wiped and respawned from the records on start,
 * reload and every change.
 */
public final class ChainManager {

    private static final double EPSILON = 1.0E-6;
    private static final String DISPLAY_SEGMENT = "segment";
    private static final String DISPLAY_LANTERN = "lantern";
    private static final String DISPLAY_LANTERN_CONNECTOR = "lantern_connector";
    private static final String DISPLAY_FLAG = "flag";
    private static final String DISPLAY_END_ROD = "end_rod";

    /**
     * Names are resolved at runtime, so a name the running server does not know is dropped instead
     * of failing class loading. Any of these sets may end up smaller than listed, or even empty.
     */
    private static final Set<Material> SUPPORTED_CHAIN_MATERIALS = resolveMaterials(List.of(
            "IRON_CHAIN",
            "COPPER_CHAIN",
            "EXPOSED_COPPER_CHAIN",
            "WEATHERED_COPPER_CHAIN",
            "OXIDIZED_COPPER_CHAIN",
            "WAXED_COPPER_CHAIN",
            "WAXED_EXPOSED_COPPER_CHAIN",
            "WAXED_WEATHERED_COPPER_CHAIN",
            "WAXED_OXIDIZED_COPPER_CHAIN"
    ));

    private static final Set<Material> SUPPORTED_LANTERN_MATERIALS = resolveMaterials(List.of(
            "LANTERN",
            "SOUL_LANTERN",
            "COPPER_LANTERN",
            "EXPOSED_COPPER_LANTERN",
            "WEATHERED_COPPER_LANTERN",
            "OXIDIZED_COPPER_LANTERN",
            "WAXED_COPPER_LANTERN",
            "WAXED_EXPOSED_COPPER_LANTERN",
            "WAXED_WEATHERED_COPPER_LANTERN",
            "WAXED_OXIDIZED_COPPER_LANTERN"
    ));

    private static final Set<Material> SUPPORTED_BAR_MATERIALS = resolveMaterials(List.of(
            "IRON_BARS",
            "COPPER_BARS",
            "EXPOSED_COPPER_BARS",
            "WEATHERED_COPPER_BARS",
            "OXIDIZED_COPPER_BARS",
            "WAXED_COPPER_BARS",
            "WAXED_EXPOSED_COPPER_BARS",
            "WAXED_WEATHERED_COPPER_BARS",
            "WAXED_OXIDIZED_COPPER_BARS"
    ));

    private static final Set<Material> SUPPORTED_ROD_MATERIALS = resolveMaterials(List.of(
            "LIGHTNING_ROD",
            "EXPOSED_LIGHTNING_ROD",
            "WEATHERED_LIGHTNING_ROD",
            "OXIDIZED_LIGHTNING_ROD",
            "WAXED_LIGHTNING_ROD",
            "WAXED_EXPOSED_LIGHTNING_ROD",
            "WAXED_WEATHERED_LIGHTNING_ROD",
            "WAXED_OXIDIZED_LIGHTNING_ROD"
    ));

    private final HangingChainsPlugin plugin;
    private final NamespacedKey managedKey;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey lanternIdKey;
    private final NamespacedKey flagIdKey;
    private final NamespacedKey endRodIdKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;

    /**
     * Keyed by player UUID; holds the first anchor clicked until a second click completes, cancels
     * or rejects the link.
     */
    private final Map<UUID, BlockKey> pendingSelections = new HashMap<>();
    /**
     * Insertion-ordered, so saving and rendering go through links in the order they were loaded or
     * created.
     */
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    /**
     * Each anchor block maps to the ids of every link ending on it, so breaking one block can find
     * all its links. Entries are removed once their set becomes empty.
     */
    private final Map<BlockKey, Set<String>> linksByAnchor = new HashMap<>();
    /**
     * Entity UUIDs spawned for a link: segments, hitboxes and decoration displays. These are in
     * memory only; cleanupDisplays finds leftovers by their PDC tag instead.
     */
    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();
    /**
     * Maps an order-independent pair key to a link id, so a second link between the same two
     * blocks is refused in either click order.
     */
    private final Map<String, String> pairToId = new HashMap<>();

    private final Map<String, ChainLantern> lanternsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> lanternIdsByLink = new HashMap<>();

    private final Map<String, ChainFlag> flagsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> flagIdsByLink = new HashMap<>();

    private final Map<String, ChainEndRod> endRodsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> endRodIdsByLink = new HashMap<>();

    /**
     * Light blocks actually placed during the last render of each link, so a re-render can clear
     * exactly those.
     */
    private final Map<String, List<BlockKey>> lightBlocksByLink = new HashMap<>();

    private File dataFile;
    private YamlConfiguration dataConfig;

    public ChainManager(HangingChainsPlugin plugin) {
        this.plugin = plugin;
        this.managedKey = new NamespacedKey(plugin, "managed_display");
        this.linkIdKey = new NamespacedKey(plugin, "link_id");
        this.displayTypeKey = new NamespacedKey(plugin, "display_type");
        this.lanternIdKey = new NamespacedKey(plugin, "lantern_id");
        this.flagIdKey = new NamespacedKey(plugin, "flag_id");
        this.endRodIdKey = new NamespacedKey(plugin, "end_rod_id");
        this.segmentIndexKey = new NamespacedKey(plugin, "segment_index");
        this.segmentCountKey = new NamespacedKey(plugin, "segment_count");
    }

    /**
     * Returns an unmodifiable, insertion-ordered set. defaultChainMaterial relies on that order
     * for its last fallback.
     */
    private static Set<Material> resolveMaterials(List<String> names) {
        Set<Material> materials = new LinkedHashSet<>();
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            }
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Order matters. The data must be loaded before cleanup, because cleanupTrackedLights reads
     * the lantern records to know which light blocks to clear. Cleanup must run before renderAll,
     * or old entities would be left beside the new ones.
     */
    public void initialize() {
        loadDataFile();
        loadData();
        cleanupDisplays();
        cleanupTrackedLights();
        renderAll();
    }

    /**
     * Same sequence as initialize, plus dropping half-finished selections, since their anchors may
     * no longer be valid.
     */
    public void reload() {
        pendingSelections.clear();
        loadDataFile();
        loadData();
        cleanupDisplays();
        cleanupTrackedLights();
        renderAll();
    }

    /**
     * Saves before clearing the maps; in the other order data.yml would be written empty.
     */
    public void shutdown() {
        saveData();
        cleanupDisplays();
        cleanupTrackedLights();
        pendingSelections.clear();
        linksById.clear();
        linksByAnchor.clear();
        displaysByLink.clear();
        pairToId.clear();
        lanternsById.clear();
        lanternIdsByLink.clear();
        flagsById.clear();
        flagIdsByLink.clear();
        endRodsById.clear();
        endRodIdsByLink.clear();
        lightBlocksByLink.clear();
    }

    /**
     * With support-all-blocks on, any block counts, air included. The other switches default to
     * true, so a missing config key enables that anchor type.
     */
    public boolean isSupportedAnchor(Block block) {
        if (plugin.getConfig().getBoolean("support-all-blocks", false)) {
            return true;
        }

        Material type = block.getType();
        boolean supportFences = plugin.getConfig().getBoolean("support-fences", true);
        boolean supportWalls = plugin.getConfig().getBoolean("support-walls", true);
        boolean supportBars = plugin.getConfig().getBoolean("support-bars", true);
        boolean supportLightningRods = plugin.getConfig().getBoolean("support-lightning-rods", true);

        if (supportFences && Tag.FENCES.isTagged(type)) {
            return true;
        }
        if (supportWalls && Tag.WALLS.isTagged(type)) {
            return true;
        }
        if (supportBars && SUPPORTED_BAR_MATERIALS.contains(type)) {
            return true;
        }
        return supportLightningRods && SUPPORTED_ROD_MATERIALS.contains(type);
    }

    public boolean isSupportedChainItem(ItemStack item) {
        return item != null && SUPPORTED_CHAIN_MATERIALS.contains(item.getType());
    }

    public boolean isSupportedLanternItem(ItemStack item) {
        return item != null && SUPPORTED_LANTERN_MATERIALS.contains(item.getType());
    }

    public boolean isFlagItem(ItemStack item) {
        // Any material whose name ends in _BANNER counts, wall banners included.
        return item != null && item.getType().name().endsWith("_BANNER");
    }

    /**
     * Two-click flow. The first valid click stores the anchor. Clicking the same block again
     * cancels. A second, different block creates the link if it is in the same world, within
     * max-distance and not a duplicate.
     */
    public void handleChainPlacement(Player player, Block clickedBlock, ItemStack usedItem) {
        if (!isSupportedAnchor(clickedBlock)) {
            player.sendMessage(message("invalid-anchor"));
            return;
        }

        if (!isSupportedChainItem(usedItem)) {
            return;
        }

        BlockKey clickedKey = BlockKey.fromBlock(clickedBlock);
        BlockKey previous = pendingSelections.get(player.getUniqueId());
        if (previous == null) {
            pendingSelections.put(player.getUniqueId(), clickedKey);
            player.sendMessage(message("first-point"));
            return;
        }

        if (previous.equals(clickedKey)) {
            pendingSelections.remove(player.getUniqueId());
            player.sendMessage(message("selection-cleared"));
            return;
        }

        World previousWorld = Bukkit.getWorld(previous.world());
        if (previousWorld == null) {
            pendingSelections.remove(player.getUniqueId());
            player.sendMessage(message("selection-cleared"));
            return;
        }

        Block firstBlock = previousWorld.getBlockAt(previous.x(), previous.y(), previous.z());
        // Each anchor is offset toward the other block, so both ends are computed from their block
        // positions, not from the clicked faces.
        Location firstLocation = computeAnchor(firstBlock, clickedBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location secondLocation = computeAnchor(clickedBlock, firstBlock.getLocation().toVector().subtract(clickedBlock.getLocation().toVector()));

        if (!Objects.equals(firstLocation.getWorld(), secondLocation.getWorld())) {
            pendingSelections.remove(player.getUniqueId());
            player.sendMessage(message("selection-cleared"));
            return;
        }

        double maxDistance = plugin.getConfig().getDouble("max-distance", 12.0D);
        // The distance is measured between the computed anchor points, not block corners. The
        // selection is kept on this failure, so the player can pick a nearer second block.
        if (firstLocation.distance(secondLocation) > maxDistance) {
            player.sendMessage(message("too-far"));
            return;
        }

        String pairKey = buildPairKey(previous, clickedKey);
        if (pairToId.containsKey(pairKey)) {
            player.sendMessage(message("already-exists"));
            pendingSelections.remove(player.getUniqueId());
            return;
        }

        // The item is consumed only after every check has passed, so a rejected click costs
        // nothing. Creative players are never charged.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                pendingSelections.remove(player.getUniqueId());
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        ChainLink link = new ChainLink(UUID.randomUUID().toString(), previous, clickedKey, usedItem.getType());
        addLink(link);
        // Saved before rendering, so the record persists even if rendering spawns nothing, for
        // example because the world is missing.
        saveData();
        render(link);

        pendingSelections.remove(player.getUniqueId());
        player.sendMessage(message("link-created"));
    }

    /**
     * Only a segment hitbox or segment display carries the index and count needed to place a
     * lantern. Lantern, flag and end-rod displays are ignored here.
     */
    public void handleLanternPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay)) {
            return;
        }

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!DISPLAY_SEGMENT.equals(displayType)) {
            return;
        }

        Material lanternMaterial = usedItem.getType();
        if (!SUPPORTED_LANTERN_MATERIALS.contains(lanternMaterial)) {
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

        // A new decoration is refused if any decoration already sits within
        // decoration-exclusion-radius-segments of this segment, so one check covers all three
        // kinds.
        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount) || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // Progress is the midpoint of the clicked segment. With index 3 of 8 segments it is (3 +
        // 0.5) / 8 = 0.4375, and progressToSegmentIndex maps that back to 3.
        double progress = clamp01((segmentIndex + 0.5D) / segmentCount);
        Location lanternLocation = getLanternLocation(link, progress);
        if (lanternLocation == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        // The spacing is checked in world space between hanging positions, on top of the
        // segment-based exclusion. Negative config values count as 0, which turns the check off.
        double minSpacing = Math.max(0.0D, plugin.getConfig().getDouble("lantern-min-spacing", 1.5D));
        for (ChainLantern existing : getLanterns(link.id())) {
            Location existingLocation = getLanternLocation(link, existing.progress());
            if (existingLocation != null && existingLocation.distanceSquared(lanternLocation) < (minSpacing * minSpacing)) {
                player.sendMessage(message("lantern-too-close"));
                return;
            }
        }

        // A lantern is only created if a light block slot is found; otherwise nothing is consumed.
        BlockKey lightBlock = findLightBlock(lanternLocation);
        if (lightBlock == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        // Unlike flags and end rods, lanterns are charged only after the spacing and light checks
        // have passed.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        ChainLantern lantern = new ChainLantern(UUID.randomUUID().toString(), link.id(), progress, lanternMaterial, lightBlock);
        addLantern(lantern);
        saveData();
        render(link);
        player.sendMessage(message("lantern-created"));
    }

    public void handleFlagPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || !isFlagItem(usedItem)) {
            return;
        }

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!DISPLAY_SEGMENT.equals(displayType)) {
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

        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount) || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // The banner is charged before the record is built; the copy below is taken from the stack
        // after the decrement.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        double progress = clamp01((segmentIndex + 0.5D) / segmentCount);
        // A one-item copy is stored, so the flag keeps the banner's patterns no matter what later
        // happens to the player's stack.
        ItemStack savedItem = usedItem.clone();
        savedItem.setAmount(1);
        ChainFlag flag = new ChainFlag(UUID.randomUUID().toString(), link.id(), progress, savedItem);
        addFlag(flag);
        saveData();
        render(link);
        player.sendMessage(message("flag-created"));
    }

    public void handleEndRodPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || usedItem == null || usedItem.getType() != Material.END_ROD) {
            return;
        }

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!DISPLAY_SEGMENT.equals(displayType)) {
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

        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount) || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        double progress = clamp01((segmentIndex + 0.5D) / segmentCount);
        ChainEndRod endRod = new ChainEndRod(UUID.randomUUID().toString(), link.id(), progress);
        addEndRod(endRod);
        saveData();
        render(link);
        player.sendMessage(message("end-rod-created"));
    }

    /**
     * Dispatch is by the display_type tag. On a segment, a decoration on that segment is removed
     * first; the whole link is removed only when the segment has none.
     */
    public void handleShearInteract(Player player, Entity clickedDisplay) {
        if (!isManagedDisplay(clickedDisplay)) {
            return;
        }

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (DISPLAY_LANTERN.equals(displayType) || DISPLAY_LANTERN_CONNECTOR.equals(displayType)) {
            removeLanternByDisplay(clickedDisplay, player, true);
            return;
        }

        if (DISPLAY_FLAG.equals(displayType)) {
            removeFlagByDisplay(clickedDisplay, player, true);
            return;
        }

        if (DISPLAY_END_ROD.equals(displayType)) {
            removeEndRodByDisplay(clickedDisplay, player, true);
            return;
        }

        if (DISPLAY_SEGMENT.equals(displayType)) {
            if (removeDecorationFromSegmentDisplay(clickedDisplay, player, true)) {
                return;
            }
            removeLinkByDisplay(clickedDisplay, player);
        }
    }

    /**
     * Attacking with shears behaves exactly like right-clicking with them.
     */
    public void handleShearAttack(Player player, Entity clickedDisplay) {
        handleShearInteract(player, clickedDisplay);
    }

    /**
     * Drops land at the broken block's centre, since there is no clicked display to take a
     * location from.
     */
    public int removeLinksTouching(Block block, boolean dropChain, boolean saveAfter) {
        BlockKey key = BlockKey.fromBlock(block);
        return removeLinksTouching(key, dropChain, saveAfter, block.getLocation().add(0.5D, 0.5D, 0.5D));
    }

    /**
     * Returns true once it has removed one decoration. Lanterns are checked before flags, and
     * flags before end rods; only the first match is removed. Returns false on missing tags, so
     * the caller goes on to remove the link.
     */
    private boolean removeDecorationFromSegmentDisplay(Entity clickedDisplay, Player player, boolean dropDecor) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null || segmentIndex == null || segmentCount == null || segmentCount < 1) {
            return false;
        }

        Location dropLocation = clickedDisplay.getLocation();

        for (ChainLantern lantern : getLanterns(linkId)) {
            // The segment count read from the clicked entity is used, so the match agrees with how
            // that render split the chain.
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
        // Dropping the chain also drops every decoration on it, since removeLink removes them with
        // drops.
        removeLink(link.id(), true, dropLocation);
        saveData();
        player.sendMessage(message("removed"));
    }

    public boolean isManagedDisplay(Entity entity) {
        return entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE);
    }

    /**
     * Removes every entity tagged as managed in all loaded worlds, including leftovers from
     * earlier runs that are not in displaysByLink. Entities in unloaded chunks are not in
     * getEntities and survive.
     */
    public void cleanupDisplays() {
        for (World world : Bukkit.getWorlds()) {
            // Copied first, because removing entities while iterating the live list is not relied
            // on.
            List<Entity> snapshot = new ArrayList<>(world.getEntities());
            for (Entity entity : snapshot) {
                if (isManagedDisplay(entity)) {
                    entity.remove();
                }
            }
        }
        displaysByLink.clear();
    }

    /**
     * Clears only the light blocks recorded on lanterns, and clearLightBlock leaves a block alone
     * unless it is still LIGHT, so player-built blocks there are not touched.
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
     * A failure to create the folder or file is only logged. loadConfiguration then yields an
     * empty config, and the first save tries again.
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
     * Rebuilds every index from data.yml. Links load first, because lanterns, flags and end rods
     * are kept only if their link-id refers to a link that loaded.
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
        lightBlocksByLink.clear();

        if (dataConfig.isConfigurationSection("chains")) {
            for (String id : dataConfig.getConfigurationSection("chains").getKeys(false)) {
                String path = "chains." + id + ".";
                String worldName = dataConfig.getString(path + "world");
                if (worldName == null) {
                    continue;
                }

                // An unknown or unsupported material falls back to the default chain, not to a
                // skipped link.
                Material material = Material.matchMaterial(dataConfig.getString(path + "material", "IRON_CHAIN"));
                if (material == null || !SUPPORTED_CHAIN_MATERIALS.contains(material)) {
                    material = defaultChainMaterial();
                }

                BlockKey first = new BlockKey(
                        worldName,
                        dataConfig.getInt(path + "first.x"),
                        dataConfig.getInt(path + "first.y"),
                        dataConfig.getInt(path + "first.z")
                );
                BlockKey second = new BlockKey(
                        worldName,
                        dataConfig.getInt(path + "second.x"),
                        dataConfig.getInt(path + "second.y"),
                        dataConfig.getInt(path + "second.z")
                );
                // Anchors are validated only when the world is loaded. A link in an unloaded world
                // is kept, because its blocks cannot be checked yet.
                World world = Bukkit.getWorld(worldName);
                if (world != null && (!isValidAnchor(world, first) || !isValidAnchor(world, second))) {
                    continue;
                }

                addLink(new ChainLink(id, first, second, material));
            }
        }

        if (dataConfig.isConfigurationSection("lanterns")) {
            for (String id : dataConfig.getConfigurationSection("lanterns").getKeys(false)) {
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
                // A lantern without light.world loads with no light block and simply gives no
                // light.
                if (worldName != null) {
                    lightBlock = new BlockKey(
                            worldName,
                            dataConfig.getInt(path + "light.x"),
                            dataConfig.getInt(path + "light.y"),
                            dataConfig.getInt(path + "light.z")
                    );
                }

                addLantern(new ChainLantern(id, linkId, clamp01(dataConfig.getDouble(path + "progress")), material, lightBlock));
            }
        }

        if (dataConfig.isConfigurationSection("flags")) {
            for (String id : dataConfig.getConfigurationSection("flags").getKeys(false)) {
                String path = "flags." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }

                ItemStack item = dataConfig.getItemStack(path + "item");
                // This also skips a missing entry, since isFlagItem is false for null.
                if (!isFlagItem(item)) {
                    continue;
                }
                item.setAmount(1);
                addFlag(new ChainFlag(id, linkId, clamp01(dataConfig.getDouble(path + "progress")), item));
            }
        }

        if (dataConfig.isConfigurationSection("end-rods")) {
            for (String id : dataConfig.getConfigurationSection("end-rods").getKeys(false)) {
                String path = "end-rods." + id + ".";
                String linkId = dataConfig.getString(path + "link-id");
                if (linkId == null || !linksById.containsKey(linkId)) {
                    continue;
                }

                addEndRod(new ChainEndRod(id, linkId, clamp01(dataConfig.getDouble(path + "progress"))));
            }
        }

        // Rewrites the file at once, so entries skipped above are dropped from data.yml.
        saveData();
    }

    private boolean isValidAnchor(World world, BlockKey key) {
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        return isSupportedAnchor(block);
    }

    /**
     * Each section is cleared before writing, so removed records do not linger in the file. It
     * does nothing until loadDataFile has run.
     */
    public void saveData() {
        if (dataConfig == null || dataFile == null) {
            return;
        }

        dataConfig.set("chains", null);
        for (ChainLink link : linksById.values()) {
            String base = "chains." + link.id() + ".";
            // Only the first anchor's world is stored. Both anchors share it, because links across
            // worlds are refused at creation.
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

        try {
            dataConfig.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save data.yml: " + exception.getMessage());
        }
    }

    private void renderAll() {
        for (ChainLink link : linksById.values()) {
            render(link);
        }
    }

    /**
     * Always clears this link's previous entities and lights first, so render is safe to call
     * repeatedly after any change.
     */
    private void render(ChainLink link) {
        clearRender(link.id());
        clearLights(link.id());

        // With the world not loaded the link is left untouched and unrendered, not removed.
        World world = Bukkit.getWorld(link.first().world());
        if (world == null) {
            return;
        }

        // Links whose anchor blocks are gone are dropped silently
        if (!isValidAnchor(world, link.first()) || !isValidAnchor(world, link.second())) {
            removeLink(link.id(), false, null);
            saveData();
            return;
        }

        Block firstBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block secondBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());

        Location start = computeAnchor(firstBlock, secondBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location end = computeAnchor(secondBlock, firstBlock.getLocation().toVector().subtract(secondBlock.getLocation().toVector()));
        double distance = start.distance(end);

        // Segment count is ceil(distance * segments-per-block), clamped to [min, max]. Defaults
        // with distance 5.3 give ceil(10.6) = 11. A 0.5 distance gives 1, raised to the minimum of
        // 2.
        int minSegments = Math.max(1, plugin.getConfig().getInt("min-segments", 2));
        // max-segments is never below min-segments, so the clamp below cannot invert.
        int maxSegments = Math.max(minSegments, plugin.getConfig().getInt("max-segments", 96));
        double segmentsPerBlock = Math.max(0.2D, plugin.getConfig().getDouble("segments-per-block", 2.0D));
        int segments = Math.max(minSegments, Math.min(maxSegments, (int) Math.ceil(distance * segmentsPerBlock)));

        List<Location> points = buildCurvePoints(start, end, distance, segments);
        // Applied after sampling, so only the first and last points move; the segment count and
        // progress mapping stay the same.
        applyEndpointGap(points);
        List<UUID> displayIds = new ArrayList<>();
        List<BlockKey> placedLightBlocks = new ArrayList<>();
        BlockData chainBlock = createChainBlockData(link.material());

        // Thickness is clamped to [0.08, 1]. The connector default is 70% of it, at least 0.16;
        // 0.82 gives 0.574.
        float thickness = (float) Math.max(0.08D, Math.min(1.0D, plugin.getConfig().getDouble("segment-thickness", 0.82D)));
        float lanternConnectorThickness = (float) Math.max(0.05D, Math.min(1.0D,
                plugin.getConfig().getDouble("lantern-connector-thickness", Math.max(0.16D, thickness * 0.70D))));

        // Each segment gets a visual display plus an Interaction hitbox, because block displays
        // cannot be clicked. Both carry the same index and count.
        for (int i = 0; i < points.size() - 1; i++) {
            int segmentIndex = i;
            // The count is taken from the point list, not from segments, so the PDC tags always
            // match what was drawn.
            int segmentCount = points.size() - 1;
            Location segmentStart = points.get(i);
            Location segmentEnd = points.get(i + 1);

            UUID displayId = spawnChainDisplay(
                    world,
                    segmentStart,
                    segmentEnd,
                    chainBlock,
                    link.id(),
                    DISPLAY_SEGMENT,
                    null,
                    segmentIndex,
                    segmentCount,
                    thickness
            );
            if (displayId != null) {
                displayIds.add(displayId);
            }

            Interaction hitbox = spawnSegmentHitbox(world, segmentStart, segmentEnd, link.id(), segmentIndex, segmentCount);
            if (hitbox != null) {
                displayIds.add(hitbox.getUniqueId());
            }
        }

        for (ChainLantern lantern : getLanterns(link.id())) {
            Location chainPoint = getChainPoint(link, lantern.progress());
            Location lanternLocation = getLanternLocation(link, lantern.progress());
            if (chainPoint == null || lanternLocation == null) {
                continue;
            }

            Location connectorEnd = getLanternConnectorEnd(lanternLocation);
            UUID connectorDisplayId = spawnChainDisplay(
                    world,
                    chainPoint,
                    connectorEnd,
                    chainBlock,
                    link.id(),
                    DISPLAY_LANTERN_CONNECTOR,
                    lantern.id(),
                    null,
                    null,
                    lanternConnectorThickness
            );
            if (connectorDisplayId != null) {
                displayIds.add(connectorDisplayId);
            }

            BlockDisplay lanternDisplay = world.spawn(lanternLocation, BlockDisplay.class, entity -> {
                entity.setBlock(lantern.material().createBlockData());
                entity.setPersistent(true);
                entity.setInvulnerable(true);
                entity.setGravity(false);
                entity.setTeleportDuration(0);
                entity.setInterpolationDelay(0);
                entity.setInterpolationDuration(1);
                entity.setViewRange(48.0F);
                entity.setShadowRadius(0.0F);
                entity.setShadowStrength(0.0F);
                entity.setBillboard(Display.Billboard.FIXED);
                entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
                entity.getPersistentDataContainer().set(linkIdKey, PersistentDataType.STRING, link.id());
                entity.getPersistentDataContainer().set(displayTypeKey, PersistentDataType.STRING, DISPLAY_LANTERN);
                entity.getPersistentDataContainer().set(lanternIdKey, PersistentDataType.STRING, lantern.id());
                entity.addScoreboardTag("hangingchains_display");
                entity.setTransformationMatrix(new Matrix4f()
                        .translate(-0.5F, -0.5F, -0.5F));
            });
            displayIds.add(lanternDisplay.getUniqueId());

            // The light is re-placed from the stored position; it is not searched for again, so it
            // can sit away from the lantern if settings moved it.
            if (lantern.lightBlock() != null) {
                placeLightBlock(lantern, lantern.lightBlock());
                placedLightBlocks.add(lantern.lightBlock());
            }
        }

        List<ChainFlag> flags = getFlags(link.id());
        // Sorted by progress so spawn order is stable; getFlags comes from a HashSet with no
        // order.
        flags.sort(Comparator.comparingDouble(ChainFlag::progress));
        for (ChainFlag flag : flags) {
            displayIds.addAll(renderFlagDisplays(world, link, flag));
        }

        List<ChainEndRod> endRods = getEndRods(link.id());
        endRods.sort(Comparator.comparingDouble(ChainEndRod::progress));
        for (ChainEndRod endRod : endRods) {
            UUID endRodDisplayId = renderEndRodDisplay(world, link, endRod);
            if (endRodDisplayId != null) {
                displayIds.add(endRodDisplayId);
            }
        }

        displaysByLink.put(link.id(), displayIds);
        lightBlocksByLink.put(link.id(), placedLightBlocks);
    }

    /**
     * Chains are forced to the Y axis because spawnChainDisplay rotates the block from +Y onto the
     * segment direction.
     */
    private BlockData createChainBlockData(Material material) {
        Material resolved = SUPPORTED_CHAIN_MATERIALS.contains(material) ? material : defaultChainMaterial();
        BlockData data = resolved.createBlockData();
        if (data instanceof Chain chain) {
            chain.setAxis(Axis.Y);
        }
        return data;
    }

    private Material defaultChainMaterial() {
        Material iron = Material.matchMaterial("IRON_CHAIN");
        if (iron != null && SUPPORTED_CHAIN_MATERIALS.contains(iron)) {
            return iron;
        }
        Material copper = Material.matchMaterial("COPPER_CHAIN");
        if (copper != null && SUPPORTED_CHAIN_MATERIALS.contains(copper)) {
            return copper;
        }
        // The last resort is only reached if none of the chain names resolve; that material is not
        // a chain and gets no axis.
        return SUPPORTED_CHAIN_MATERIALS.stream().findFirst().orElse(Material.CHAIN_COMMAND_BLOCK);
    }

    /**
     * Returns two entity ids, one per banner face, or none when the position is unavailable or the
     * tangent is degenerate.
     */
    private List<UUID> renderFlagDisplays(World world, ChainLink link, ChainFlag flag) {
        Location flagLocation = getFlagLocation(link, flag.progress());
        Vector tangent = getChainTangent(link, flag.progress());
        if (flagLocation == null || tangent.lengthSquared() <= EPSILON) {
            return Collections.emptyList();
        }

        // The facing is built from the horizontal part of the tangent. A purely vertical tangent
        // falls back to +X.
        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= EPSILON) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            horizontalTangent.normalize();
        }

        // This is the horizontal tangent turned 90° about Y, so the banner faces across the chain.
        // For a tangent along +X the normal is (0, 0, 1).
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= EPSILON) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        } else {
            normal.normalize();
        }

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        // Slope of the chain at this point. horizontalLength is floored at EPSILON to avoid
        // dividing by zero on vertical tangents.
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(EPSILON, horizontalLength));
        float slopeFactor = (float) plugin.getConfig().getDouble("flag-slope-factor", 1.00D);
        float maxSlopeAngle = (float) Math.toRadians(plugin.getConfig().getDouble("flag-max-slope-degrees", 100.0D));
        float slopeAngle = clamp(rawSlopeAngle * slopeFactor, -maxSlopeAngle, maxSlopeAngle);
        float forwardLean = (float) Math.toRadians(plugin.getConfig().getDouble("flag-forward-lean-degrees", 0.0D));
        float extraLeanPerSlope = (float) Math.toRadians(plugin.getConfig().getDouble("flag-extra-lean-per-slope-degree", 0.0D));
        // The lean grows with the absolute slope in degrees. Both lean settings are 0 by default,
        // so pitch is 0 unless configured.
        float pitchAngle = forwardLean + (Math.abs((float) Math.toDegrees(slopeAngle)) * extraLeanPerSlope);
        double sideOffset = Math.max(0.0D, plugin.getConfig().getDouble("flag-side-offset", 0.010D));
        double alongTangentOffset = plugin.getConfig().getDouble("flag-along-tangent-offset", 0.025D);
        Vector tangentOffset = horizontalTangent.clone().multiply(alongTangentOffset);
        float scale = (float) Math.max(0.25D, plugin.getConfig().getDouble("flag-scale", 1.02D));
        float verticalNudge = (float) plugin.getConfig().getDouble("flag-vertical-nudge", -0.24D);
        float widthScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-width-scale", 0.92D));
        float heightScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-height-scale", 0.96D));

        // One display per side so the banner is visible from both directions
        List<UUID> ids = new ArrayList<>(2);
        ids.add(spawnFlagDisplay(
                world,
                flagLocation.clone().add(normal.clone().multiply(sideOffset)).add(tangentOffset),
                link.id(),
                flag.id(),
                flag.item(),
                normal,
                slopeAngle,
                pitchAngle,
                scale,
                widthScale,
                heightScale,
                verticalNudge,
                false
        ).getUniqueId());
        ids.add(spawnFlagDisplay(
                world,
                flagLocation.clone().add(normal.clone().multiply(-sideOffset)).add(tangentOffset),
                link.id(),
                flag.id(),
                flag.item(),
                normal.clone().multiply(-1.0D),
                slopeAngle,
                pitchAngle,
                scale,
                widthScale,
                heightScale,
                verticalNudge,
                true
        ).getUniqueId());
        return ids;
    }

    /**
     * Uses the same facing and slope math as flags but spawns a single display. Returns null when
     * the position is unavailable or the tangent is degenerate.
     */
    private UUID renderEndRodDisplay(World world, ChainLink link, ChainEndRod endRod) {
        Location endRodLocation = getEndRodLocation(link, endRod.progress());
        Vector tangent = getChainTangent(link, endRod.progress());
        if (endRodLocation == null || tangent.lengthSquared() <= EPSILON) {
            return null;
        }

        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= EPSILON) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            horizontalTangent.normalize();
        }

        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= EPSILON) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        } else {
            normal.normalize();
        }

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(EPSILON, horizontalLength));
        float slopeFactor = (float) plugin.getConfig().getDouble("end-rod-slope-factor", 1.00D);
        float maxSlopeAngle = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-max-slope-degrees", 100.0D));
        float slopeAngle = clamp(rawSlopeAngle * slopeFactor, -maxSlopeAngle, maxSlopeAngle);
        float forwardLean = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-forward-lean-degrees", 0.0D));
        float extraLeanPerSlope = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-extra-lean-per-slope-degree", 0.0D));
        float pitchAngle = forwardLean + (Math.abs((float) Math.toDegrees(slopeAngle)) * extraLeanPerSlope);
        double alongTangentOffset = plugin.getConfig().getDouble("end-rod-along-tangent-offset", 0.0D);
        Vector tangentOffset = horizontalTangent.clone().multiply(alongTangentOffset);
        float scale = (float) Math.max(0.15D, plugin.getConfig().getDouble("end-rod-scale", 1.0D));
        float verticalNudge = (float) plugin.getConfig().getDouble("end-rod-vertical-nudge", -0.10D);

        return spawnEndRodDisplay(
                world,
                endRodLocation.clone().add(tangentOffset),
                link.id(),
                endRod.id(),
                normal,
                slopeAngle,
                pitchAngle,
                scale,
                verticalNudge
        ).getUniqueId();
    }

    private ItemDisplay spawnFlagDisplay(
            World world,
            Location location,
            String linkId,
            String flagId,
            ItemStack item,
            Vector facing,
            float slopeAngle,
            float pitchAngle,
            float scale,
            float widthScale,
            float heightScale,
            float verticalNudge,
            boolean backSide
    ) {
        // The yaw turns the item's flat face toward facing. The slope and lean are applied in the
        // local transform, not through the entity pitch.
        float yaw = yawFromDirection(facing);
        location.setYaw(yaw);
        location.setPitch(0.0F);

        // The back display is yawed 180°, so the same tilt must be mirrored to line up with the
        // front one.
        float effectiveSlope = backSide ? -slopeAngle : slopeAngle;
        float effectivePitch = backSide ? -pitchAngle : pitchAngle;
        // JOML post-multiplies, so the vertices are scaled first, then pitched, then sloped, then
        // nudged down. Reordering the calls changes the result.
        Matrix4f matrix = new Matrix4f()
            .translate(0.0F, verticalNudge, 0.0F)
            .rotateZ(effectiveSlope)
            .rotateX(effectivePitch)
            .scale(scale * widthScale, scale * heightScale, scale);

        return world.spawn(location, ItemDisplay.class, entity -> {
            entity.setItemStack(item.clone());
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setPersistent(true);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setTeleportDuration(0);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(1);
            entity.setViewRange(48.0F);
            entity.setShadowRadius(0.0F);
            entity.setShadowStrength(0.0F);
            entity.setBillboard(Display.Billboard.FIXED);
            entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(linkIdKey, PersistentDataType.STRING, linkId);
            entity.getPersistentDataContainer().set(displayTypeKey, PersistentDataType.STRING, DISPLAY_FLAG);
            entity.getPersistentDataContainer().set(flagIdKey, PersistentDataType.STRING, flagId);
            entity.addScoreboardTag("hangingchains_display");
            entity.setTransformationMatrix(matrix);
        });
    }

    private ItemDisplay spawnEndRodDisplay(
            World world,
            Location location,
            String linkId,
            String endRodId,
            Vector facing,
            float slopeAngle,
            float pitchAngle,
            float scale,
            float verticalNudge
    ) {
        float yaw = yawFromDirection(facing);
        location.setYaw(yaw);
        location.setPitch(0.0F);

        Matrix4f matrix = new Matrix4f()
            .translate(0.0F, verticalNudge, 0.0F)
            .rotateZ((float) Math.PI)
            .rotateZ(slopeAngle)
            .rotateX(pitchAngle)
            .scale(scale, scale, scale);

        return world.spawn(location, ItemDisplay.class, entity -> {
            entity.setItemStack(new ItemStack(Material.END_ROD, 1));
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setPersistent(true);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setTeleportDuration(0);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(1);
            entity.setViewRange(48.0F);
            entity.setShadowRadius(0.0F);
            entity.setShadowStrength(0.0F);
            entity.setBillboard(Display.Billboard.FIXED);
            entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(linkIdKey, PersistentDataType.STRING, linkId);
            entity.getPersistentDataContainer().set(displayTypeKey, PersistentDataType.STRING, DISPLAY_END_ROD);
            entity.getPersistentDataContainer().set(endRodIdKey, PersistentDataType.STRING, endRodId);
            entity.addScoreboardTag("hangingchains_display");
            entity.setTransformationMatrix(matrix);
        });
    }

    /**
     * Minecraft yaw: +Z is 0° and -X is 90°, hence atan2(-x, z).
     */
    private float yawFromDirection(Vector direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
    }

    /**
     * Returns null, spawning nothing, for segments shorter than 0.0001, where the rotation would
     * be undefined.
     */
    private UUID spawnChainDisplay(
            World world,
            Location start,
            Location end,
            BlockData chainBlock,
            String linkId,
            String displayType,
            String lanternId,
            Integer segmentIndex,
            Integer segmentCount,
            float thickness
    ) {
        Vector direction = end.toVector().subtract(start.toVector());
        double length = direction.length();
        if (length <= 0.0001D) {
            return null;
        }

        // Rotate the vertical chain block onto the segment direction and stretch it to the segment length
        Quaternionf rotation = new Quaternionf().rotateTo(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f((float) direction.getX(),
                (float) direction.getY(), (float) direction.getZ()).normalize());
        float halfThickness = thickness / 2.0F;
        // Applied right to left: the unit block is scaled to thickness × length, shifted so its
        // X/Z centre lies on the line, then rotated from +Y onto the direction. The segment
        // therefore starts exactly at the entity location.
        Matrix4f matrix = new Matrix4f()
                .rotate(rotation)
                .translate(-halfThickness, 0.0F, -halfThickness)
                .scale(thickness, (float) length, thickness);

        BlockDisplay display = world.spawn(start, BlockDisplay.class, entity -> {
            entity.setBlock(chainBlock);
            entity.setPersistent(true);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setTeleportDuration(0);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(1);
            entity.setViewRange(48.0F);
            entity.setShadowRadius(0.0F);
            entity.setShadowStrength(0.0F);
            entity.setBillboard(Display.Billboard.FIXED);
            entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(linkIdKey, PersistentDataType.STRING, linkId);
            entity.getPersistentDataContainer().set(displayTypeKey, PersistentDataType.STRING, displayType);
            if (lanternId != null) {
                entity.getPersistentDataContainer().set(lanternIdKey, PersistentDataType.STRING, lanternId);
            }
            if (segmentIndex != null) {
                entity.getPersistentDataContainer().set(segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            }
            if (segmentCount != null) {
                entity.getPersistentDataContainer().set(segmentCountKey, PersistentDataType.INTEGER, segmentCount);
            }
            entity.addScoreboardTag("hangingchains_display");
            entity.setTransformationMatrix(matrix);
        });
        return display.getUniqueId();
    }

    private Interaction spawnSegmentHitbox(World world, Location start, Location end, String linkId, int segmentIndex, int segmentCount) {
        Vector delta = end.toVector().subtract(start.toVector());
        double length = delta.length();
        if (length <= 0.0001D) {
            return null;
        }

        // Interaction boxes are axis-aligned and grow upward from their position, so a box centred
        // on the midpoint is an approximation of a tilted segment.
        Location center = start.clone().add(end).multiply(0.5D);
        // Width is the segment length plus 0.10, at least 0.30, so neighbouring boxes overlap
        // slightly and the chain has no unclickable gaps.
        float width = (float) Math.max(0.30D, length + 0.10D);
        float height = (float) Math.max(0.35D, plugin.getConfig().getDouble("segment-hitbox-height", 0.45D));

        return world.spawn(center, Interaction.class, entity -> {
            entity.setPersistent(true);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setResponsive(true);
            entity.setInteractionWidth(width);
            entity.setInteractionHeight(height);
            entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(linkIdKey, PersistentDataType.STRING, linkId);
            entity.getPersistentDataContainer().set(displayTypeKey, PersistentDataType.STRING, DISPLAY_SEGMENT);
            entity.getPersistentDataContainer().set(segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            entity.getPersistentDataContainer().set(segmentCountKey, PersistentDataType.INTEGER, segmentCount);
            entity.addScoreboardTag("hangingchains_display");
        });
    }

    /**
     * Returns segments + 1 points at t = i / segments, so t is exactly 0 and 1 at the two anchors.
     */
    private List<Location> buildCurvePoints(Location start, Location end, double distance, int segments) {
        List<Location> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            points.add(curvePoint(start, end, t, distance));
        }
        return points;
    }

    /**
     * With anchor-to-center the point is the block centre at anchorHeight, and toward is unused.
     * Otherwise the point moves toward the other anchor by 0.5 − inset; the default 0.12 gives
     * 0.38, near the facing edge.
     */
    private Location computeAnchor(Block block, Vector toward) {
        double anchorHeight = anchorHeight();
        if (plugin.getConfig().getBoolean("anchor-to-center", true)) {
            return block.getLocation().add(0.5D, anchorHeight, 0.5D);
        }

        double inset = horizontalInset();
        Vector horizontal = toward.clone().setY(0.0D);
        if (horizontal.lengthSquared() <= EPSILON) {
            horizontal = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            horizontal.normalize();
        }

        Vector offset = new Vector(0.5D, anchorHeight, 0.5D);
        // The inset is clamped to [0, 0.49], so the point always stays inside the block.
        offset.add(horizontal.multiply(0.5D - Math.max(0.0D, Math.min(0.49D, inset))));
        return block.getLocation().add(offset);
    }

    // Pulls both end points slightly inward so the chain does not clip into the anchor blocks
    private void applyEndpointGap(List<Location> points) {
        if (points.size() < 2) {
            return;
        }

        double configuredGap = Math.max(0.0D, plugin.getConfig().getDouble("endpoint-gap", 0.03D));
        if (configuredGap <= EPSILON) {
            return;
        }

        double chordLength = points.get(0).distance(points.get(points.size() - 1));
        // The gap is 1.25% of the chord, at least 0.015 and never more than endpoint-gap. A
        // 10-block chord gives min(0.03, 0.125) = 0.03.
        double gap = Math.min(configuredGap, Math.max(0.0150D, chordLength * 0.0125D));

        Location start = points.get(0);
        Location next = points.get(1);
        Vector startDirection = next.toVector().subtract(start.toVector());
        double startLength = startDirection.length();
        if (startLength > EPSILON) {
            // Capped at 35% of the end segment, so a very short segment cannot be shrunk to
            // nothing or flipped.
            double appliedGap = Math.min(gap, startLength * 0.35D);
            points.set(0, start.clone().add(startDirection.multiply(appliedGap / startLength)));
        }

        int lastIndex = points.size() - 1;
        Location previous = points.get(lastIndex - 1);
        Location end = points.get(lastIndex);
        Vector endDirection = previous.toVector().subtract(end.toVector());
        double endLength = endDirection.length();
        if (endLength > EPSILON) {
            double appliedGap = Math.min(gap, endLength * 0.35D);
            points.set(lastIndex, end.clone().add(endDirection.multiply(appliedGap / endLength)));
        }
    }

    /**
     * Straight line between the anchors plus a parabolic droop. The sag is distance × sag-factor,
     * clamped to [min-sag, max-sag]. A distance of 10 gives 0.4, so the midpoint hangs 0.4 below
     * the chord.
     */
    private Location curvePoint(Location start, Location end, double t, double distance) {
        double x = lerp(start.getX(), end.getX(), t);
        double y = lerp(start.getY(), end.getY(), t);
        double z = lerp(start.getZ(), end.getZ(), t);

        double sagFactor = plugin.getConfig().getDouble("sag-factor", 0.04D);
        double maxSag = plugin.getConfig().getDouble("max-sag", 0.75D);
        double minSag = plugin.getConfig().getDouble("min-sag", 0.015D);
        double sag = Math.min(maxSag, Math.max(minSag, distance * sagFactor));
        // Parabolic sag: zero at both ends, deepest in the middle
        y -= sag * (4.0D * t * (1.0D - t));

        return new Location(start.getWorld(), x, y, z);
    }

    /**
     * Derivative of curvePoint with respect to t; it is not normalised. The sag term −4·sag·(1−2t)
     * is steepest downward at t = 0, zero at the middle and upward at t = 1.
     */
    private Vector curveTangent(Location start, Location end, double t, double distance) {
        double dx = end.getX() - start.getX();
        double dz = end.getZ() - start.getZ();
        double dy = end.getY() - start.getY();

        // Must use the same sag settings and formula as curvePoint, or decorations would tilt
        // against the drawn curve.
        double sagFactor = plugin.getConfig().getDouble("sag-factor", 0.04D);
        double maxSag = plugin.getConfig().getDouble("max-sag", 0.75D);
        double minSag = plugin.getConfig().getDouble("min-sag", 0.015D);
        double sag = Math.min(maxSag, Math.max(minSag, distance * sagFactor));
        double sagDerivative = -4.0D * sag * (1.0D - (2.0D * t));
        return new Vector(dx, dy + sagDerivative, dz);
    }

    /**
     * Recomputes the anchors from the current config and blocks. It ignores the endpoint gap,
     * which matters little since decorations sit at segment midpoints.
     */
    private Location getChainPoint(ChainLink link, double progress) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null) {
            return null;
        }

        Block firstBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block secondBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location start = computeAnchor(firstBlock, secondBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location end = computeAnchor(secondBlock, firstBlock.getLocation().toVector().subtract(secondBlock.getLocation().toVector()));
        double distance = start.distance(end);
        return curvePoint(start, end, clamp01(progress), distance);
    }

    private Vector getChainTangent(ChainLink link, double progress) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null) {
            return new Vector(1.0D, 0.0D, 0.0D);
        }

        Block firstBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block secondBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location start = computeAnchor(firstBlock, secondBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location end = computeAnchor(secondBlock, firstBlock.getLocation().toVector().subtract(secondBlock.getLocation().toVector()));
        double distance = start.distance(end);
        Vector tangent = curveTangent(start, end, clamp01(progress), distance);
        // Falls back to the plain chord when the curve derivative cancels out.
        if (tangent.lengthSquared() <= EPSILON) {
            tangent = end.toVector().subtract(start.toVector());
        }
        return tangent;
    }

    private Location getLanternLocation(ChainLink link, double progress) {
        Location point = getChainPoint(link, progress);
        if (point == null) {
            return null;
        }

        double hangOffset = Math.max(0.0D, plugin.getConfig().getDouble("lantern-hang-offset", 0.58D));
        return point.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private Location getLanternConnectorEnd(Location lanternLocation) {
        double topOffset = Math.max(0.0D, plugin.getConfig().getDouble("lantern-connector-top-offset", 0.24D));
        return lanternLocation.clone().add(0.0D, topOffset, 0.0D);
    }

    private Location getFlagLocation(ChainLink link, double progress) {
        Location point = getChainPoint(link, progress);
        if (point == null) {
            return null;
        }

        double hangOffset = Math.max(0.0D, plugin.getConfig().getDouble("flag-hang-offset", 0.06D));
        return point.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private Location getEndRodLocation(ChainLink link, double progress) {
        Location point = getChainPoint(link, progress);
        if (point == null) {
            return null;
        }

        double hangOffset = Math.max(0.0D, plugin.getConfig().getDouble("end-rod-hang-offset", 0.55D));
        return point.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    // Finds an air or light block at or near the lantern to hold its light source
    private BlockKey findLightBlock(Location lanternLocation) {
        World world = lanternLocation.getWorld();
        if (world == null) {
            return null;
        }

        int baseX = lanternLocation.getBlockX();
        int baseY = lanternLocation.getBlockY();
        int baseZ = lanternLocation.getBlockZ();
        // Checked in order: the lantern's own block, above, below, the four sides, then the four
        // diagonals below. The first air or existing LIGHT block wins.
        int[][] offsets = new int[][] {
                {0, 0, 0},
                {0, 1, 0},
                {0, -1, 0},
                {1, 0, 0},
                {-1, 0, 0},
                {0, 0, 1},
                {0, 0, -1},
                {1, -1, 0},
                {-1, -1, 0},
                {0, -1, 1},
                {0, -1, -1}
        };

        for (int[] offset : offsets) {
            Block block = world.getBlockAt(baseX + offset[0], baseY + offset[1], baseZ + offset[2]);
            if (block.getType().isAir() || block.getType() == Material.LIGHT) {
                return BlockKey.fromBlock(block);
            }
        }

        return null;
    }

    /**
     * Never overwrites a block that has become solid since the position was chosen. Only an exact
     * SOUL_LANTERN gets the soul level; every other lantern uses lantern-light-level.
     */
    private void placeLightBlock(ChainLantern lantern, BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null) {
            return;
        }

        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (!block.getType().isAir() && block.getType() != Material.LIGHT) {
            return;
        }

        int defaultLevel = lantern.material() == Material.SOUL_LANTERN
                ? plugin.getConfig().getInt("soul-lantern-light-level", 10)
                : plugin.getConfig().getInt("lantern-light-level", 15);
        // Light levels are clamped to the valid 0–15 range.
        int level = Math.max(0, Math.min(15, defaultLevel));

        BlockData lightData = Material.LIGHT.createBlockData();
        if (lightData instanceof Levelled levelled) {
            levelled.setLevel(level);
        }
        // Physics is off, so placing the light does not update neighbouring blocks.
        block.setBlockData(lightData, false);
    }

    private void clearLightBlock(BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null) {
            return;
        }

        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (block.getType() == Material.LIGHT) {
            // Cleared only if still LIGHT, so a block a player placed there since is left alone.
            block.setType(Material.AIR, false);
        }
    }

    private double lerp(double a, double b, double t) {
        return a + ((b - a) * t);
    }

    private void clearRender(String linkId) {
        // Entities in unloaded chunks return null here and stay behind until the next
        // cleanupDisplays.
        List<UUID> displayIds = displaysByLink.getOrDefault(linkId, Collections.emptyList());
        for (UUID uuid : displayIds) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        displaysByLink.remove(linkId);
    }

    private void clearLights(String linkId) {
        List<BlockKey> keys = lightBlocksByLink.getOrDefault(linkId, Collections.emptyList());
        for (BlockKey key : keys) {
            clearLightBlock(key);
        }
        lightBlocksByLink.remove(linkId);
    }

    /**
     * The link must be registered in all three indexes; removeLink undoes each one.
     */
    private void addLink(ChainLink link) {
        linksById.put(link.id(), link);
        pairToId.put(link.pairKey(), link.id());
        linksByAnchor.computeIfAbsent(link.first(), ignored -> new HashSet<>()).add(link.id());
        linksByAnchor.computeIfAbsent(link.second(), ignored -> new HashSet<>()).add(link.id());
    }

    private void addLantern(ChainLantern lantern) {
        lanternsById.put(lantern.id(), lantern);
        lanternIdsByLink.computeIfAbsent(lantern.linkId(), ignored -> new HashSet<>()).add(lantern.id());
    }

    private void addFlag(ChainFlag flag) {
        flagsById.put(flag.id(), flag);
        flagIdsByLink.computeIfAbsent(flag.linkId(), ignored -> new HashSet<>()).add(flag.id());
    }

    private void addEndRod(ChainEndRod endRod) {
        endRodsById.put(endRod.id(), endRod);
        endRodIdsByLink.computeIfAbsent(endRod.linkId(), ignored -> new HashSet<>()).add(endRod.id());
    }

    private List<ChainLantern> getLanterns(String linkId) {
        Set<String> ids = lanternIdsByLink.getOrDefault(linkId, Collections.emptySet());
        List<ChainLantern> lanterns = new ArrayList<>(ids.size());
        for (String id : ids) {
            ChainLantern lantern = lanternsById.get(id);
            if (lantern != null) {
                lanterns.add(lantern);
            }
        }
        return lanterns;
    }

    private List<ChainFlag> getFlags(String linkId) {
        Set<String> ids = flagIdsByLink.getOrDefault(linkId, Collections.emptySet());
        List<ChainFlag> flags = new ArrayList<>(ids.size());
        for (String id : ids) {
            ChainFlag flag = flagsById.get(id);
            if (flag != null) {
                flags.add(flag);
            }
        }
        return flags;
    }

    private List<ChainEndRod> getEndRods(String linkId) {
        Set<String> ids = endRodIdsByLink.getOrDefault(linkId, Collections.emptySet());
        List<ChainEndRod> endRods = new ArrayList<>(ids.size());
        for (String id : ids) {
            ChainEndRod endRod = endRodsById.get(id);
            if (endRod != null) {
                endRods.add(endRod);
            }
        }
        return endRods;
    }

    private boolean hasLanternOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasLanternNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasFlagOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasFlagNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasEndRodOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasEndRodNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasLanternNearSegment(String linkId, int targetSegmentIndex, int segmentCount, int radiusSegments) {
        for (ChainLantern lantern : getLanterns(linkId)) {
            int existingIndex = progressToSegmentIndex(lantern.progress(), segmentCount);
            if (Math.abs(existingIndex - targetSegmentIndex) <= radiusSegments) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFlagNearSegment(String linkId, int targetSegmentIndex, int segmentCount, int radiusSegments) {
        for (ChainFlag flag : getFlags(linkId)) {
            int existingIndex = progressToSegmentIndex(flag.progress(), segmentCount);
            if (Math.abs(existingIndex - targetSegmentIndex) <= radiusSegments) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEndRodNearSegment(String linkId, int targetSegmentIndex, int segmentCount, int radiusSegments) {
        for (ChainEndRod endRod : getEndRods(linkId)) {
            int existingIndex = progressToSegmentIndex(endRod.progress(), segmentCount);
            if (Math.abs(existingIndex - targetSegmentIndex) <= radiusSegments) {
                return true;
            }
        }
        return false;
    }

    private int decorationExclusionRadiusSegments() {
        return Math.max(0, plugin.getConfig().getInt("decoration-exclusion-radius-segments", 1));
    }

    /**
     * Maps progress in [0, 1] to a segment index in [0, count − 1]. Progress 1.0 would floor to
     * count, so it is pulled back to the last segment. A count below 1 is treated as 1.
     */
    private int progressToSegmentIndex(double progress, int segmentCount) {
        int safeSegmentCount = Math.max(1, segmentCount);
        int index = (int) Math.floor(clamp01(progress) * safeSegmentCount);
        if (index >= safeSegmentCount) {
            index = safeSegmentCount - 1;
        }
        return Math.max(0, index);
    }

    private void removeLanternByDisplay(Entity clickedDisplay, Player player, boolean dropLantern) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String lanternId = pdc.get(lanternIdKey, PersistentDataType.STRING);
        if (lanternId == null) {
            return;
        }

        ChainLantern lantern = lanternsById.get(lanternId);
        if (lantern == null) {
            return;
        }

        Location dropLocation = clickedDisplay.getLocation();
        removeLantern(lanternId, dropLantern, dropLocation);
        saveData();
        ChainLink link = linksById.get(lantern.linkId());
        if (link != null) {
            render(link);
        }
        player.sendMessage(message("lantern-removed"));
    }

    private void removeFlagByDisplay(Entity clickedDisplay, Player player, boolean dropFlag) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String flagId = pdc.get(flagIdKey, PersistentDataType.STRING);
        if (flagId == null) {
            return;
        }

        ChainFlag flag = flagsById.get(flagId);
        if (flag == null) {
            return;
        }

        Location dropLocation = clickedDisplay.getLocation();
        removeFlag(flagId, dropFlag, dropLocation);
        saveData();
        ChainLink link = linksById.get(flag.linkId());
        if (link != null) {
            render(link);
        }
        player.sendMessage(message("flag-removed"));
    }

    private void removeEndRodByDisplay(Entity clickedDisplay, Player player, boolean dropEndRod) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String endRodId = pdc.get(endRodIdKey, PersistentDataType.STRING);
        if (endRodId == null) {
            return;
        }

        ChainEndRod endRod = endRodsById.get(endRodId);
        if (endRod == null) {
            return;
        }

        Location dropLocation = clickedDisplay.getLocation();
        removeEndRod(endRodId, dropEndRod, dropLocation);
        saveData();
        ChainLink link = linksById.get(endRod.linkId());
        if (link != null) {
            render(link);
        }
        player.sendMessage(message("end-rod-removed"));
    }

    /**
     * Also clears the lantern's light block and drops the stored lantern material. Removing an
     * unknown id does nothing.
     */
    private void removeLantern(String lanternId, boolean dropLantern, Location dropLocation) {
        ChainLantern lantern = lanternsById.remove(lanternId);
        if (lantern == null) {
            return;
        }

        Set<String> ids = lanternIdsByLink.get(lantern.linkId());
        if (ids != null) {
            ids.remove(lanternId);
            if (ids.isEmpty()) {
                lanternIdsByLink.remove(lantern.linkId());
            }
        }

        if (lantern.lightBlock() != null) {
            clearLightBlock(lantern.lightBlock());
        }

        if (dropLantern && dropLocation != null && plugin.getConfig().getBoolean("drop-lantern-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(lantern.material(), 1));
            // The pickup delay is in ticks.
            dropped.setPickupDelay(10);
        }
    }

    private void removeFlag(String flagId, boolean dropFlag, Location dropLocation) {
        ChainFlag flag = flagsById.remove(flagId);
        if (flag == null) {
            return;
        }

        Set<String> ids = flagIdsByLink.get(flag.linkId());
        if (ids != null) {
            ids.remove(flagId);
            if (ids.isEmpty()) {
                flagIdsByLink.remove(flag.linkId());
            }
        }

        if (dropFlag && dropLocation != null && plugin.getConfig().getBoolean("drop-flag-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, flag.item());
            dropped.setPickupDelay(10);
        }
    }

    private void removeEndRod(String endRodId, boolean dropEndRod, Location dropLocation) {
        ChainEndRod endRod = endRodsById.remove(endRodId);
        if (endRod == null) {
            return;
        }

        Set<String> ids = endRodIdsByLink.get(endRod.linkId());
        if (ids != null) {
            ids.remove(endRodId);
            if (ids.isEmpty()) {
                endRodIdsByLink.remove(endRod.linkId());
            }
        }

        if (dropEndRod && dropLocation != null && plugin.getConfig().getBoolean("drop-end-rod-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(Material.END_ROD, 1));
            dropped.setPickupDelay(10);
        }
    }

    /**
     * Decorations are removed with drops enabled, but they drop only when dropLocation is
     * non-null, so render's silent removal drops nothing.
     */
    private void removeLink(String linkId, boolean dropChain, Location dropLocation) {
        ChainLink link = linksById.remove(linkId);
        if (link == null) {
            return;
        }

        // The id set is copied because removeLantern removes from that same set while it is being
        // iterated.
        for (String lanternId : new ArrayList<>(lanternIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeLantern(lanternId, true, dropLocation);
        }

        for (String flagId : new ArrayList<>(flagIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeFlag(flagId, true, dropLocation);
        }

        for (String endRodId : new ArrayList<>(endRodIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeEndRod(endRodId, true, dropLocation);
        }

        clearRender(linkId);
        clearLights(linkId);
        pairToId.remove(link.pairKey());
        removeAnchorIndex(link.first(), linkId);
        removeAnchorIndex(link.second(), linkId);

        if (dropChain && dropLocation != null && plugin.getConfig().getBoolean("drop-chain-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(link.material(), 1));
            dropped.setPickupDelay(10);
        }
    }

    /**
     * Copies the ids, since removeLink edits linksByAnchor for this key. Returns how many links
     * were removed; each one is still saved only if saveAfter is set.
     */
    private int removeLinksTouching(BlockKey key, boolean dropChain, boolean saveAfter, Location dropLocation) {
        Set<String> ids = new HashSet<>(linksByAnchor.getOrDefault(key, Collections.emptySet()));
        if (ids.isEmpty()) {
            return 0;
        }

        for (String id : ids) {
            removeLink(id, dropChain, dropLocation);
        }
        if (saveAfter) {
            saveData();
        }
        return ids.size();
    }

    private void removeAnchorIndex(BlockKey key, String linkId) {
        Set<String> ids = linksByAnchor.get(key);
        if (ids == null) {
            return;
        }

        ids.remove(linkId);
        if (ids.isEmpty()) {
            linksByAnchor.remove(key);
        }
    }

    /**
     * The two keys are ordered by compareTo, so A→B and B→A produce the same string.
     */
    private String buildPairKey(BlockKey first, BlockKey second) {
        if (first.compareTo(second) <= 0) {
            return first.asPath() + "|" + second.asPath();
        }
        return second.asPath() + "|" + first.asPath();
    }

    private double anchorHeight() {
        return plugin.getConfig().getDouble("anchor-height", 0.18D);
    }

    private double horizontalInset() {
        return plugin.getConfig().getDouble("anchor-horizontal-inset", 0.12D);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public String message(String path) {
        return plugin.lang().message(path);
    }
}
