package me.openai.hangingchains;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Manages hanging chain links, their displays, previews, and zipline rides.
 */
public final class ChainManager {
    private static final double EPSILON = 1.0E-6D;
    private static final String DISPLAY_SEGMENT = "segment";
    private static final String DISPLAY_LANTERN = "lantern";
    private static final String DISPLAY_LANTERN_CONNECTOR = "lantern_connector";
    private static final String DISPLAY_FLAG = "flag";
    private static final String DISPLAY_END_ROD = "end_rod";
    private static final String DISPLAY_FLOWER_POT = "flower_pot";
    private static final String DISPLAY_FLOWER_POT_CONNECTOR = "flower_pot_connector";
    private static final String DISPLAY_PREVIEW_SEGMENT = "preview_segment";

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

    /**
     * Names the running server does not know are skipped, so each set holds only the materials
     * that exist on that server.
     */
    private static Set<Material> resolveMaterials(List<String> names) {
        Set<Material> materials = new LinkedHashSet<>();
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            }
        }
        // Insertion order follows the name list; the set is read-only because it is shared static
        // state.
        return Collections.unmodifiableSet(materials);
    }

    private final HangingChainsPlugin plugin;
    private final ZiplineSessionStore ziplineSessionStore;
    private final NamespacedKey managedKey;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey lanternIdKey;
    private final NamespacedKey flagIdKey;
    private final NamespacedKey endRodIdKey;
    private final NamespacedKey potIdKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;
    private final NamespacedKey renderGenerationKey;

    private static final class PreviewState {
        private final List<UUID> displayIds = new ArrayList<>();
        private Location lastStart;
        private Location lastEnd;
        private String lastWorldName;
        private Material lastMaterial;
        /**
         * -1 is a value a real render never has, so the first preview update always counts as a
         * change.
         */
        private int lastSegmentCount = -1;
        private float lastThickness = -1.0F;
    }

    private static final class VisualPiece {
        private final Location start;
        private final Location end;
        /**
         * Null when the piece is not one of a counted run of segments.
         */
        private final Integer segmentIndex;
        private final Integer segmentCount;

        private VisualPiece(Location start, Location end, Integer segmentIndex, Integer segmentCount) {
            this.start = start;
            this.end = end;
            this.segmentIndex = segmentIndex;
            this.segmentCount = segmentCount;
        }

        private Location start() {
            return start;
        }

        private Location end() {
            return end;
        }

        private Integer segmentIndex() {
            return segmentIndex;
        }

        private Integer segmentCount() {
            return segmentCount;
        }
    }

    private enum ZiplinePhase {
        ATTACHING,
        RIDING,
        POWERED_LIFT,
        FINISHING
    }

    private static final class ZiplineRide {
        private final String linkId;
        private final Location start;
        private final Location end;
        private final double distance;
        private final double chainLength;
        private final double yOffset;
        private final Vector sideOffset;
        private final boolean previousGravity;
        private final boolean previousCollidable;
        private final boolean poweredLift;
        private final boolean poweredLiftLookDirection;
        private ZiplinePhase phaseAfterAttaching;

        private double progress;
        private double targetProgress;
        private int direction;
        private boolean pullingToStart;
        private int pullTicks;
        private int railTicks;
        private ZiplinePhase phase;
        private int finishingTicks;
        private double finishingStartDistance;
        private double previousFinishingDistance;
        private int finishingStallTicks;
        private Location cachedFinishingTarget;
        private Vector finishingCorrectionVelocity;
        private boolean finishingTimeoutExtended;
        private double previousPullDistance;
        private int pullStallTicks;
        private boolean reconnectAttaching;
        private double currentSpeed;
        private boolean resumeSpeedPending;
        private int resumeHoldTicks;
        private long sessionCreatedAtMillis;

        private ZiplineRide(String linkId, Location start, Location end, double progress, double targetProgress, double chainLength, double yOffset, Vector sideOffset, boolean previousGravity, boolean previousCollidable, boolean pullingToStart, boolean poweredLift, boolean poweredLiftLookDirection) {
            this.linkId = linkId;
            this.start = start.clone();
            this.end = end.clone();
            // Distance and chain length are held to at least 0.1 so progress maths that divides by
            // them never divides by zero when both ends match.
            this.distance = Math.max(0.1D, this.start.distance(this.end));
            // Progress values are held to [0, 1], the fraction of the way from start to end.
            this.progress = clamp01(progress);
            this.targetProgress = clamp01(targetProgress);
            // Equal progress and target count as moving forward (+1).
            this.direction = this.targetProgress >= this.progress ? 1 : -1;
            this.chainLength = Math.max(0.1D, chainLength);
            this.yOffset = yOffset;
            // A null side offset becomes a zero vector, so later code can read its parts without a
            // null check.
            this.sideOffset = sideOffset == null ? new Vector(0.0D, 0.0D, 0.0D) : sideOffset.clone();
            this.previousGravity = previousGravity;
            this.previousCollidable = previousCollidable;
            this.pullingToStart = pullingToStart;
            this.poweredLift = poweredLift;
            this.poweredLiftLookDirection = poweredLiftLookDirection;
            this.pullTicks = 0;
            this.railTicks = 0;
            // Attaching comes first when the player must be pulled to the start; after that
            // phaseAfterAttaching chooses powered lift or normal riding.
            this.phase = pullingToStart ? ZiplinePhase.ATTACHING : poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            this.finishingTicks = 0;
            this.finishingStartDistance = 0.0D;
            this.previousFinishingDistance = -1.0D;
            this.finishingStallTicks = 0;
            this.cachedFinishingTarget = null;
            this.finishingCorrectionVelocity = new Vector(0.0D, 0.0D, 0.0D);
            this.finishingTimeoutExtended = false;
            this.phaseAfterAttaching = poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            this.previousPullDistance = -1.0D;
            this.pullStallTicks = 0;
            this.reconnectAttaching = false;
            this.currentSpeed = 0.0D;
            this.resumeSpeedPending = false;
            this.resumeHoldTicks = 0;
            // Wall-clock time of creation is kept so it can be carried into the saved session.
            this.sessionCreatedAtMillis = System.currentTimeMillis();
        }
    }

    private final Map<UUID, BlockKey> pendingSelections = new HashMap<>();
    private final Map<UUID, Material> pendingSelectionMaterials = new HashMap<>();
    /**
     * Each player has at most one preview; its display entity ids are kept so the preview can be
     * removed later.
     */
    private final Map<UUID, PreviewState> previewStatesByPlayer = new HashMap<>();
    private int previewTaskId = -1;

    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    private final Map<UUID, Long> ziplineClickTicksByPlayer = new HashMap<>();
    private final Map<UUID, Integer> internalTeleportDepthByPlayer = new HashMap<>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();
    private int ziplineTaskId = -1;

    private int poweredDecorationDropTaskId = -1;

    /**
     * Linked maps keep links in insertion order, so iteration over them follows the order links
     * were added.
     */
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<BlockKey, Set<String>> linksByAnchor = new HashMap<>();
    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();
    private final Map<String, String> renderGenerationsByLink = new HashMap<>();
    /**
     * Links are also indexed by their pair of anchors, so the same two anchors map to a single
     * link id.
     */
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

    public ChainManager(HangingChainsPlugin plugin) {
        this.plugin = plugin;
        this.ziplineSessionStore = new ZiplineSessionStore(plugin.getDataFolder(), plugin.getLogger());
        this.managedKey = new NamespacedKey(plugin, "managed_display");
        this.linkIdKey = new NamespacedKey(plugin, "link_id");
        this.displayTypeKey = new NamespacedKey(plugin, "display_type");
        this.lanternIdKey = new NamespacedKey(plugin, "lantern_id");
        this.flagIdKey = new NamespacedKey(plugin, "flag_id");
        this.endRodIdKey = new NamespacedKey(plugin, "end_rod_id");
        this.potIdKey = new NamespacedKey(plugin, "pot_id");
        this.segmentIndexKey = new NamespacedKey(plugin, "segment_index");
        this.segmentCountKey = new NamespacedKey(plugin, "segment_count");
        this.renderGenerationKey = new NamespacedKey(plugin, "render_generation");
    }

    public void initialize() {
        loadDataFile();
        loadData();
        loadZiplineSessions();
        // Stored sessions are discarded when ziplines or resume are turned off, so a later config
        // change does not bring back old rides.
        if (!isZiplineEnabled() || !isZiplineResumeEnabled()) {
            deleteAllZiplineSessions();
        }
        // Leftover displays and light blocks are cleared before renderAll so each link is drawn
        // once, not on top of leftovers from an earlier run.
        cleanupDisplays();
        cleanupTrackedLights();
        dropDecorationsFromPoweredChains(true);
        renderAll();
        startPoweredDecorationDropper();
    }

    public void reload() {
        stopPreviewUpdater();
        stopPoweredDecorationDropper();
        clearAllPreviews();
        // Rides are ended without saving, since a reload keeps players online and there is nothing
        // to resume.
        finishAllZiplines(false);
        pendingSelections.clear();
        pendingSelectionMaterials.clear();

        loadDataFile();
        loadData();
        if (isZiplineEnabled() && isZiplineResumeEnabled()) {
            pruneStoredZiplineSessions();
        } else {
            deleteAllZiplineSessions();
        }
        // Cleanup after reloading data means displays are redrawn from the newly loaded links.
        cleanupDisplays();
        cleanupTrackedLights();
        dropDecorationsFromPoweredChains(true);
        renderAll();
        startPoweredDecorationDropper();
    }

    public void shutdown() {
        // Data is saved before the maps are cleared below; changing this order would write empty
        // data.
        saveData();
        stopPreviewUpdater();
        stopPoweredDecorationDropper();
        clearAllPreviews();
        // Active rides are turned into saved sessions before shutdown so they can resume after
        // restart.
        pauseAllZiplinesForShutdown();
        cleanupDisplays();
        cleanupTrackedLights();
        pendingSelections.clear();
        pendingSelectionMaterials.clear();
        previewStatesByPlayer.clear();
        internalTeleportDepthByPlayer.clear();
        savedZiplineSessions.clear();
        linksById.clear();
        linksByAnchor.clear();
        displaysByLink.clear();
        renderGenerationsByLink.clear();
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
    }

    public boolean isSupportedAnchor(Block block) {
        // When all blocks are allowed this takes priority over every per-type setting below.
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
        // Fences, walls, bars and lightning rods can each be turned off on their own; any other
        // block is refused.
        return supportLightningRods && SUPPORTED_ROD_MATERIALS.contains(type);
    }

    public boolean isSupportedChainItem(ItemStack item) {
        return item != null && SUPPORTED_CHAIN_MATERIALS.contains(item.getType());
    }

    public boolean isSupportedLanternItem(ItemStack item) {
        return item != null && SUPPORTED_LANTERN_MATERIALS.contains(item.getType());
    }

    public boolean isFlagItem(ItemStack item) {
        // Any material whose name ends in _BANNER counts as a flag, so new banner colours need no
        // changes here.
        return item != null && item.getType().name().endsWith("_BANNER");
    }

    public boolean isFlowerPotItem(ItemStack item) {
        return item != null && item.getType() == Material.FLOWER_POT;
    }

    public boolean isPottablePlantItem(ItemStack item) {
        // A plant is pottable when pottedMaterialFor gives it a potted form.
        return item != null && pottedMaterialFor(item.getType()) != null;
    }

    public boolean isHoeItem(ItemStack item) {
        // Matches by name suffix, so every hoe material counts.
        return item != null && item.getType().name().endsWith("_HOE");
    }

    private boolean isZiplineEnabled() {
        return plugin.getConfig().getBoolean("zipline-enabled", true);
    }

    private boolean isZiplineResumeEnabled() {
        return plugin.getConfig().getBoolean("zipline-resume-after-reconnect", true);
    }

    private boolean isPreviewEnabled() {
        return plugin.getConfig().getBoolean("preview-enabled", true);
    }

    public void clearPendingSelection(Player player) {
        if (player == null) {
            return;
        }

        removePendingSelection(player.getUniqueId(), true);
    }

    public void cancelZipline(Player player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ziplineClickTicksByPlayer.remove(playerId);
        ZiplineRide ride = ziplineRidesByPlayer.remove(playerId);
        // Saved state is cleared as well as the live ride, so a cancelled ride can never resume on
        // reconnect.
        deleteZiplineSession(playerId, true);
        restoreZiplinePlayer(player, ride, false, false);
        // The shared tick task is stopped once no player is riding, and started again only when a
        // new ride begins.
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    public void pauseZiplineForDisconnect(Player player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ZiplineRide ride = ziplineRidesByPlayer.get(playerId);
        if (ride == null) {
            return;
        }

        // With resume turned off a disconnect ends the ride fully instead of saving it.
        if (!isZiplineResumeEnabled()) {
            cancelZipline(player);
            return;
        }

        // The snapshot is taken and saved before the ride is removed and the player restored, so
        // the state on disk matches the point of disconnect.
        ZiplineSession snapshot = snapshotZiplineRide(ride);
        savedZiplineSessions.put(playerId, snapshot);
        saveZiplineSessions();

        ziplineRidesByPlayer.remove(playerId);
        ziplineClickTicksByPlayer.remove(playerId);
        restoreZiplinePlayer(player, ride, false, false);

        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    public void handleSuccessfulPlayerTeleport(Player player) {
        // Teleports made through teleportInternally are ignored here, so the manager moving a
        // rider along the chain does not end that same ride.
        if (player == null || isInternalTeleport(player.getUniqueId())) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ziplineClickTicksByPlayer.remove(playerId);
        // The saved session is deleted as well, so a player moved away by an outside teleport is
        // not put back on the chain after reconnecting.
        ZiplineRide ride = ziplineRidesByPlayer.remove(playerId);
        deleteZiplineSession(playerId, true);
        if (ride == null) {
            return;
        }

        restoreZiplinePlayer(player, ride, false, false);
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    // Tracks nested teleports issued by this manager so the teleport listener can ignore them.
    private boolean teleportInternally(Player player, Location destination) {
        UUID playerId = player.getUniqueId();
        // Depth is counted per player rather than flagged, so a teleport issued while another
        // internal teleport is still on the stack stays marked internal until the outermost one
        // returns.
        internalTeleportDepthByPlayer.merge(playerId, 1, Integer::sum);
        try {
            return player.teleport(destination);
        } finally {
            // Runs even if teleport throws, so the depth can never stay raised and make later real
            // teleports look internal; a missing entry is treated as depth 1 and simply removed.
            int remainingDepth = internalTeleportDepthByPlayer.getOrDefault(playerId, 1) - 1;
            if (remainingDepth <= 0) {
                internalTeleportDepthByPlayer.remove(playerId);
            } else {
                internalTeleportDepthByPlayer.put(playerId, remainingDepth);
            }
        }
    }

    private boolean isInternalTeleport(UUID playerId) {
        return internalTeleportDepthByPlayer.getOrDefault(playerId, 0) > 0;
    }

    private ZiplineSession snapshotZiplineRide(ZiplineRide ride) {
        return new ZiplineSession(
                ride.linkId,
                ride.start.getWorld() == null ? "" : ride.start.getWorld().getName(),
                ride.progress,
                ride.targetProgress,
                ride.direction,
                ride.currentSpeed,
                ride.phase.name(),
                ride.yOffset,
                ride.sideOffset.getX(),
                ride.sideOffset.getY(),
                ride.sideOffset.getZ(),
                ride.pullingToStart,
                ride.pullTicks,
                ride.railTicks,
                ride.poweredLift,
                ride.poweredLiftLookDirection,
                ride.finishingTicks,
                ride.finishingStartDistance,
                ride.previousFinishingDistance,
                ride.finishingStallTicks,
                ride.finishingCorrectionVelocity.getX(),
                ride.finishingCorrectionVelocity.getY(),
                ride.finishingCorrectionVelocity.getZ(),
                ride.phaseAfterAttaching.name(),
                ride.previousGravity,
                ride.previousCollidable,
                ride.sessionCreatedAtMillis
        );
    }

    private void loadZiplineSessions() {
        savedZiplineSessions.clear();
        savedZiplineSessions.putAll(ziplineSessionStore.load());
        // Entries that fail validation are dropped on load and the trimmed map is written back at
        // once, so stale sessions do not stay in the store across restarts.
        savedZiplineSessions.entrySet().removeIf(entry -> !isStoredZiplineSessionValid(entry.getValue(), true));
        saveZiplineSessions();
    }

    private void pruneStoredZiplineSessions() {
        if (savedZiplineSessions.entrySet().removeIf(entry -> !isStoredZiplineSessionValid(entry.getValue(), true))) {
            saveZiplineSessions();
        }
    }

    private void saveZiplineSessions() {
        // A copy is passed to the store so later changes to the live map do not alter what is
        // being saved; Map.copyOf rejects null keys and values, so neither may be put into
        // savedZiplineSessions.
        ziplineSessionStore.save(Map.copyOf(savedZiplineSessions));
    }

    private void deleteZiplineSession(UUID playerId, boolean saveAfter) {
        // Only writes to disk when an entry was actually removed and the caller asked for it,
        // letting batch callers skip repeated saves.
        if (savedZiplineSessions.remove(playerId) != null && saveAfter) {
            saveZiplineSessions();
        }
    }

    private void deleteAllZiplineSessions() {
        // Skips the write when nothing is stored, so reloads with zipline resume turned off do not
        // rewrite an empty store each time.
        if (savedZiplineSessions.isEmpty()) {
            return;
        }

        savedZiplineSessions.clear();
        saveZiplineSessions();
    }

}
