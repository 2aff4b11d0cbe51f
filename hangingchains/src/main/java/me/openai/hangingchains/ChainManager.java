/*
 * Keeps every hanging chain link between two anchor blocks, together with its decorations
 * (lanterns, banners shown as flags, end rods and flower pots) and the zipline rides along it, and
 * turns that data into display and interaction entities. Player clicks come in through the public
 * handle methods. These validate the click, change the in-memory maps, call saveData to write
 * data.yml, and then render the touched link again, which removes its old entities and spawns new
 * ones tagged with a fresh render generation. Every chain position is a progress value from 0 at
 * the first anchor to 1 at the second, and curvePoint and curveTangent give a straight line bent
 * down by a parabolic sag. Three repeating scheduler tasks drive selection previews, per-tick
 * zipline movement and the dropping of decorations from powered chains; each starts on demand and
 * is cancelled when idle. initialize must run first, and shutdown pauses live rides into saved
 * sessions that scheduleZiplineResume can later restore.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Chain;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages hanging chain links, their displays, previews, and zipline rides.
 */
public final class ChainManager {
    /**
     * Shared tolerance for lengths, squared lengths and speeds that should count as zero. Wherever
     * a direction vector's squared length is at or below it, the code substitutes a fallback
     * direction instead of normalizing, so a vector such as (0, 1.0E-4, 0) is never turned into a
     * unit vector.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * These values are written under displayTypeKey on every spawned entity. The click handlers
     * branch on them to tell chain segments, decorations and their connector pieces apart, and
     * handleZiplineUse and the placement handlers accept only DISPLAY_SEGMENT.
     */
    private static final String DISPLAY_SEGMENT = "segment";
    private static final String DISPLAY_LANTERN = "lantern";
    private static final String DISPLAY_LANTERN_CONNECTOR = "lantern_connector";
    private static final String DISPLAY_FLAG = "flag";
    private static final String DISPLAY_END_ROD = "end_rod";
    private static final String DISPLAY_FLOWER_POT = "flower_pot";
    private static final String DISPLAY_FLOWER_POT_CONNECTOR = "flower_pot_connector";
    /**
     * Preview pieces carry this type, and spawnChainDisplay keys on it to make them non-persistent
     * and to give them the preview interpolation time and view range instead of the fixed values
     * used for real links.
     */
    private static final String DISPLAY_PREVIEW_SEGMENT = "preview_segment";

    /**
     * Built once at class load by resolveMaterials, so any name the running server's Material enum
     * does not know is simply left out. Membership decides which held items start a link and which
     * saved chain materials loadData keeps.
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

    /**
     * Resolved the same way as the chain set. The set decides both which held items count as
     * lanterns in handleLanternPlacement and which saved lantern materials survive loadData;
     * anything else falls back to plain LANTERN there.
     */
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

    /**
     * Consulted by isSupportedAnchor only while support-bars is true.
     */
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

    /**
     * Consulted by isSupportedAnchor only while support-lightning-rods is true.
     */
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
     * Material.matchMaterial returns null for a name it cannot resolve, and those names are
     * skipped. The LinkedHashSet keeps the list order, which defaultChainMaterial relies on when
     * it takes the first entry as its last fallback. The set is wrapped as unmodifiable before it
     * is returned.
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
     * The plugin supplies config values, the data folder, the logger, the scheduler and message
     * texts. ziplineSessionStore receives the saved zipline sessions through load and save.
     */
    private final HangingChainsPlugin plugin;
    private final ZiplineSessionStore ziplineSessionStore;
    /**
     * Persistent-data keys written on spawned entities. managedKey marks an entity as owned by
     * this manager, and isManagedDisplay tests only for its presence. The other keys hold the link
     * id, display type, decoration id, segment position and render generation that the click
     * handlers and handleEntitiesLoad read back.
     */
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

    /**
     * Per-player record of the preview entities and of the inputs that last drew them.
     * updatePreview compares a new frame against these values to decide whether it can skip the
     * frame or move the existing entities. A segment count or thickness of -1 means nothing has
     * been drawn yet.
     */
    private static final class PreviewState {
        private final List<UUID> displayIds = new ArrayList<>();
        private Location lastStart;
        private Location lastEnd;
        private String lastWorldName;
        private Material lastMaterial;
        private int lastSegmentCount = -1;
        private float lastThickness = -1.0F;
    }

    /**
     * One straight display piece between two points. segmentIndex and segmentCount name the
     * logical chain segment the piece belongs to. They are null for connector and preview pieces,
     * and such pieces then get no segment tags.
     */
    private static final class VisualPiece {
        private final Location start;
        private final Location end;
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

    /**
     * ATTACHING pulls the player onto the chain point. RIDING moves by slope-based speed toward
     * the target. POWERED_LIFT moves at the fixed lift speed toward a powered anchor. FINISHING
     * steers the player to a clear release point before the ride ends.
     */
    private enum ZiplinePhase {
        ATTACHING,
        RIDING,
        POWERED_LIFT,
        FINISHING
    }

    /**
     * Mutable state of one ride, stored by player in ziplineRidesByPlayer. start and end are the
     * anchor points captured when the ride was created. direction is +1 toward end and -1 toward
     * start. The player's earlier gravity and collision flags are kept so that
     * restoreZiplinePlayer can put them back.
     */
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
        /**
         * The phase a reconnect pull hands over to. On resume it is the saved phase, or the saved
         * follow-up phase when the session was saved mid-attach. Validation rejects ATTACHING
         * here.
         */
        private ZiplinePhase phaseAfterAttaching;

        /**
         * progress and targetProgress are positions along the chain in 0..1. direction is
         * recomputed from them whenever the target changes.
         */
        private double progress;
        private double targetProgress;
        private int direction;
        /**
         * While true, tickZiplines runs a pull toward the chain point instead of the rail step.
         */
        private boolean pullingToStart;
        private int pullTicks;
        /**
         * railTicks counts rail steps. It drives the start speed ramp, the start correction ramp,
         * the side-offset blend, the sound beats and hoe wear, and it goes back to 0 whenever a
         * pull completes or a powered lift changes its target.
         */
        private int railTicks;
        private ZiplinePhase phase;
        /**
         * Finishing bookkeeping: elapsed ticks, the distance when finishing began (used to size
         * the timeout), the previous distance and stall count for stall detection, the cached
         * clear release point, and the smoothed correction velocity.
         */
        private int finishingTicks;
        private double finishingStartDistance;
        private double previousFinishingDistance;
        private int finishingStallTicks;
        private Location cachedFinishingTarget;
        private Vector finishingCorrectionVelocity;
        /**
         * Set once the first finishing timeout has passed; after that only the shorter grace
         * period is allowed before the ride is ended.
         */
        private boolean finishingTimeoutExtended;
        /**
         * Stall tracking for reconnect pulls. A previous distance of -1 means no sample has been
         * taken yet.
         */
        private double previousPullDistance;
        private int pullStallTicks;
        /**
         * Marks a pull started by resumeSavedZipline. tickZiplinePull hands such pulls to
         * tickZiplineReconnectPull, which has different completion rules.
         */
        private boolean reconnectAttaching;
        /**
         * Last applied speed in blocks per tick. It is stored in sessions, and the rail step
         * reuses it once when resumeSpeedPending is set.
         */
        private double currentSpeed;
        private boolean resumeSpeedPending;
        /**
         * Number of ticks during which tickZiplines only zeroes the player's velocity and skips
         * every other step.
         */
        private int resumeHoldTicks;
        /**
         * Reference time for session expiry. A transfer to another chain copies the earlier ride's
         * value, so transferring does not restart the expiry clock.
         */
        private long sessionCreatedAtMillis;

        /**
         * The endpoint locations are cloned, so later changes to the caller's objects do not move
         * the ride.
         */
        private ZiplineRide(String linkId, Location start, Location end, double progress, double targetProgress, double chainLength, double yOffset, Vector sideOffset, boolean previousGravity, boolean previousCollidable, boolean pullingToStart, boolean poweredLift, boolean poweredLiftLookDirection) {
            this.linkId = linkId;
            this.start = start.clone();
            this.end = end.clone();
            // distance and chainLength are floored at 0.1, so later divisions such as speed /
            // chainLength never divide by zero.
            this.distance = Math.max(0.1D, this.start.distance(this.end));
            this.progress = clamp01(progress);
            this.targetProgress = clamp01(targetProgress);
            // An equal progress and target counts as +1; for example, progress 0.3 and target 0.3
            // give direction 1.
            this.direction = this.targetProgress >= this.progress ? 1 : -1;
            this.chainLength = Math.max(0.1D, chainLength);
            this.yOffset = yOffset;
            // A null side offset becomes a zero vector, so later code can add sideOffset without
            // checking for null.
            this.sideOffset = sideOffset == null ? new Vector(0.0D, 0.0D, 0.0D) : sideOffset.clone();
            this.previousGravity = previousGravity;
            this.previousCollidable = previousCollidable;
            this.pullingToStart = pullingToStart;
            this.poweredLift = poweredLift;
            this.poweredLiftLookDirection = poweredLiftLookDirection;
            this.pullTicks = 0;
            this.railTicks = 0;
            // A ride starts in ATTACHING when pull-to-click was requested. Otherwise it goes
            // straight into POWERED_LIFT or RIDING, depending on poweredLift.
            this.phase = pullingToStart ? ZiplinePhase.ATTACHING : poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            this.finishingTicks = 0;
            this.finishingStartDistance = 0.0D;
            this.previousFinishingDistance = -1.0D;
            this.finishingStallTicks = 0;
            this.cachedFinishingTarget = null;
            this.finishingCorrectionVelocity = new Vector(0.0D, 0.0D, 0.0D);
            this.finishingTimeoutExtended = false;
            // Fresh rides always continue into a moving phase after attaching. resumeSavedZipline
            // overwrites this value from the session.
            this.phaseAfterAttaching = poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            this.previousPullDistance = -1.0D;
            this.pullStallTicks = 0;
            this.reconnectAttaching = false;
            this.currentSpeed = 0.0D;
            this.resumeSpeedPending = false;
            this.resumeHoldTicks = 0;
            // Wall-clock creation time used by isZiplineSessionExpired.
            this.sessionCreatedAtMillis = System.currentTimeMillis();
        }
    }

    /**
     * First anchor each player clicked with a chain, kept until a second click completes or
     * cancels the link. The preview updater keeps running only while this map has entries.
     */
    private final Map<UUID, BlockKey> pendingSelections = new HashMap<>();
    /**
     * The chain material held at the first click, so the preview and the new link use that
     * material even if the player switches items.
     */
    private final Map<UUID, Material> pendingSelectionMaterials = new HashMap<>();
    /**
     * Live preview entities per player. Entries are removed by clearPreview, which also removes
     * the entities.
     */
    private final Map<UUID, PreviewState> previewStatesByPlayer = new HashMap<>();
    /**
     * Scheduler task ids use -1 to mean "not running". Each start method checks this value, so a
     * task is never scheduled twice.
     */
    private int previewTaskId = -1;

    /**
     * Live rides. The zipline updater task runs only while this map has entries.
     */
    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    /**
     * World game time of each player's last accepted zipline click, used by the click cooldown.
     */
    private final Map<UUID, Long> ziplineClickTicksByPlayer = new HashMap<>();
    /**
     * Nesting depth of teleports issued through teleportInternally. isInternalTeleport reads it,
     * so handleSuccessfulPlayerTeleport ignores the manager's own snaps.
     */
    private final Map<UUID, Integer> internalTeleportDepthByPlayer = new HashMap<>();
    /**
     * Paused rides waiting for their player to return. Every change is followed by
     * saveZiplineSessions, which hands a copy to the session store.
     */
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();
    private int ziplineTaskId = -1;

    /**
     * Id of the repeating task that strips decorations from powered chains, or -1 when the task is
     * not running.
     */
    private int poweredDecorationDropTaskId = -1;

    /**
     * Core model: links by id. pairToId maps an anchor pair key to a link id, and
     * handleChainPlacement checks it to refuse duplicates. linksByAnchor finds every link attached
     * to a block. addLink and removeLink keep all three in step.
     */
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<BlockKey, Set<String>> linksByAnchor = new HashMap<>();
    /**
     * Entity ids spawned by each link's latest render; clearRender removes them before the next
     * render.
     */
    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();
    /**
     * Random id tagged on every entity of a link's current render. handleEntitiesLoad removes
     * loaded entities whose tag differs from it.
     */
    private final Map<String, String> renderGenerationsByLink = new HashMap<>();
    private final Map<String, String> pairToId = new HashMap<>();
    /**
     * Each decoration type has an id map plus a per-link set of ids. The add and remove helpers
     * update both together, and a link's set is dropped from the map once it is empty.
     */
    private final Map<String, ChainLantern> lanternsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> lanternIdsByLink = new HashMap<>();
    private final Map<String, ChainFlag> flagsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> flagIdsByLink = new HashMap<>();
    private final Map<String, ChainEndRod> endRodsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> endRodIdsByLink = new HashMap<>();
    private final Map<String, ChainPot> potsById = new LinkedHashMap<>();
    private final Map<String, Set<String>> potIdsByLink = new HashMap<>();
    /**
     * Light blocks recorded by each link's last render. clearLights turns them back to air before
     * a re-render or on removal.
     */
    private final Map<String, List<BlockKey>> lightBlocksByLink = new HashMap<>();

    /**
     * Set by loadDataFile. saveData does nothing while either is still null.
     */
    private File dataFile;
    private YamlConfiguration dataConfig;

    /**
     * Each key is namespaced to the plugin, so tags written by other plugins under the same names
     * do not collide.
     */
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

    /**
     * The order matters. Links load before sessions so that isStoredZiplineSessionValid can check
     * each session's link. Stale managed entities and light blocks are cleared before renderAll
     * spawns fresh ones, and decorations on powered chains are dropped before the first render, so
     * they are never drawn.
     */
    public void initialize() {
        loadDataFile();
        loadData();
        loadZiplineSessions();
        // If ziplines or resume are switched off, every stored session is discarded at startup.
        if (!isZiplineEnabled() || !isZiplineResumeEnabled()) {
            deleteAllZiplineSessions();
        }
        cleanupDisplays();
        cleanupTrackedLights();
        dropDecorationsFromPoweredChains(true);
        renderAll();
        startPoweredDecorationDropper();
    }

    /**
     * Live rides are ended outright here, not paused, and pending selections are discarded. Saved
     * sessions are not read from the store again; they are only pruned against the newly loaded
     * links.
     */
    public void reload() {
        stopPreviewUpdater();
        stopPoweredDecorationDropper();
        clearAllPreviews();
        finishAllZiplines(false);
        pendingSelections.clear();
        pendingSelectionMaterials.clear();

        // Re-reads data.yml from disk, so edits made to the file while the server runs take effect
        // here.
        loadDataFile();
        loadData();
        if (isZiplineEnabled() && isZiplineResumeEnabled()) {
            pruneStoredZiplineSessions();
        } else {
            deleteAllZiplineSessions();
        }
        cleanupDisplays();
        cleanupTrackedLights();
        dropDecorationsFromPoweredChains(true);
        renderAll();
        startPoweredDecorationDropper();
    }

    /**
     * saveData runs first, while the maps are still full. Rides are then paused into saved
     * sessions before all entities, light blocks and maps are cleared.
     */
    public void shutdown() {
        saveData();
        stopPreviewUpdater();
        stopPoweredDecorationDropper();
        clearAllPreviews();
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

    /**
     * With support-all-blocks, any block, even air, counts as an anchor. Otherwise fences and
     * walls are matched by Bukkit tags and bars and lightning rods by the resolved sets, each
     * behind its own config switch, with every switch defaulting to true.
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

    /**
     * A null item is never supported. The check is by material only, so the amount and item meta
     * do not matter.
     */
    public boolean isSupportedChainItem(ItemStack item) {
        return item != null && SUPPORTED_CHAIN_MATERIALS.contains(item.getType());
    }

    public boolean isSupportedLanternItem(ItemStack item) {
        return item != null && SUPPORTED_LANTERN_MATERIALS.contains(item.getType());
    }

    /**
     * Any material whose name ends in _BANNER counts, so every banner colour qualifies.
     */
    public boolean isFlagItem(ItemStack item) {
        return item != null && item.getType().name().endsWith("_BANNER");
    }

    public boolean isFlowerPotItem(ItemStack item) {
        return item != null && item.getType() == Material.FLOWER_POT;
    }

    /**
     * Pottable means pottedMaterialFor finds a POTTED_ block for the item's material.
     */
    public boolean isPottablePlantItem(ItemStack item) {
        return item != null && pottedMaterialFor(item.getType()) != null;
    }

    /**
     * Matched by name suffix, so every hoe tier counts.
     */
    public boolean isHoeItem(ItemStack item) {
        return item != null && item.getType().name().endsWith("_HOE");
    }

    /**
     * Each of these reads the config on every call, so a config reload takes effect without
     * restarting any task.
     */
    private boolean isZiplineEnabled() {
        return plugin.getConfig().getBoolean("zipline-enabled", true);
    }

    private boolean isZiplineResumeEnabled() {
        return plugin.getConfig().getBoolean("zipline-resume-after-reconnect", true);
    }

    private boolean isPreviewEnabled() {
        return plugin.getConfig().getBoolean("preview-enabled", true);
    }

    /**
     * Also clears the player's preview and stops the preview updater when no selections remain.
     */
    public void clearPendingSelection(Player player) {
        if (player == null) {
            return;
        }

        removePendingSelection(player.getUniqueId(), true);
    }

    /**
     * Ends the ride with no exit boost and deletes any saved session. restoreZiplinePlayer runs
     * even when no ride existed; with a null ride it turns gravity and collision on.
     */
    public void cancelZipline(Player player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ziplineClickTicksByPlayer.remove(playerId);
        ZiplineRide ride = ziplineRidesByPlayer.remove(playerId);
        deleteZiplineSession(playerId, true);
        restoreZiplinePlayer(player, ride, false, false);
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    /**
     * The ride is written into savedZiplineSessions and saved before the live ride is removed and
     * the player's flags are restored. With resume disabled, the ride is cancelled and its session
     * deleted instead.
     */
    public void pauseZiplineForDisconnect(Player player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ZiplineRide ride = ziplineRidesByPlayer.get(playerId);
        if (ride == null) {
            return;
        }

        if (!isZiplineResumeEnabled()) {
            cancelZipline(player);
            return;
        }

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

    /**
     * Any teleport that did not come through teleportInternally ends the ride and deletes its
     * saved session. The session is deleted even when no live ride existed.
     */
    public void handleSuccessfulPlayerTeleport(Player player) {
        if (player == null || isInternalTeleport(player.getUniqueId())) {
            return;
        }

        UUID playerId = player.getUniqueId();
        ziplineClickTicksByPlayer.remove(playerId);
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
        // The depth is raised before player.teleport, so handlers of the teleport event fired
        // during that call already see the teleport as internal.
        UUID playerId = player.getUniqueId();
        internalTeleportDepthByPlayer.merge(playerId, 1, Integer::sum);
        try {
            return player.teleport(destination);
        } finally {
            // The decrement sits in finally, so an exception from teleport cannot leave the player
            // marked as teleporting. A missing entry defaults to 1, which gives 0 and removes the
            // entry.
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

    /**
     * Copies every field needed to rebuild the ride. A start location without a world records a
     * blank world name, which validation rejects. The cached finish target, the pull stall
     * counters, the reconnect flag, the resume hold and the extended-timeout flag are not stored.
     */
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

    /**
     * Replaces the in-memory sessions with what the store loads, drops those that are invalid,
     * expired or tied to links that are not loaded, and writes the pruned set back. Must run after
     * loadData.
     */
    private void loadZiplineSessions() {
        savedZiplineSessions.clear();
        savedZiplineSessions.putAll(ziplineSessionStore.load());
        savedZiplineSessions.entrySet().removeIf(entry -> !isStoredZiplineSessionValid(entry.getValue(), true));
        saveZiplineSessions();
    }

    /**
     * Writes the store only when something was actually removed.
     */
    private void pruneStoredZiplineSessions() {
        if (savedZiplineSessions.entrySet().removeIf(entry -> !isStoredZiplineSessionValid(entry.getValue(), true))) {
            saveZiplineSessions();
        }
    }

    /**
     * Map.copyOf hands the store an immutable copy, so later changes to savedZiplineSessions do
     * not reach what was passed.
     */
    private void saveZiplineSessions() {
        ziplineSessionStore.save(Map.copyOf(savedZiplineSessions));
    }

    /**
     * The store is written only when an entry existed and saveAfter is true.
     */
    private void deleteZiplineSession(UUID playerId, boolean saveAfter) {
        if (savedZiplineSessions.remove(playerId) != null && saveAfter) {
            saveZiplineSessions();
        }
    }

    /**
     * An already empty map skips the write.
     */
    private void deleteAllZiplineSessions() {
        if (savedZiplineSessions.isEmpty()) {
            return;
        }

        savedZiplineSessions.clear();
        saveZiplineSessions();
    }

    /**
     * Rejects sessions that are null, blank, non-finite or outside fixed bounds. For example,
     * progress must lie in 0..1, direction must be exactly -1 or 1, speed must lie in 0..3 blocks
     * per tick, and yOffset must lie in 0..2.4, the same clamp ziplinePlayerYOffset applies. A
     * look-direction flag without poweredLift is rejected as well.
     */
    private boolean isStoredZiplineSessionValid(ZiplineSession session, boolean requireKnownLink) {
        if (session == null
                || session.linkId().isBlank()
                || session.worldName().isBlank()
                || !Double.isFinite(session.progress())
                || !Double.isFinite(session.targetProgress())
                || !Double.isFinite(session.currentSpeed())
                || !Double.isFinite(session.yOffset())
                || !Double.isFinite(session.sideOffsetX())
                || !Double.isFinite(session.sideOffsetY())
                || !Double.isFinite(session.sideOffsetZ())
                || !Double.isFinite(session.finishingStartDistance())
                || !Double.isFinite(session.previousFinishingDistance())
                || !Double.isFinite(session.finishingCorrectionVelocityX())
                || !Double.isFinite(session.finishingCorrectionVelocityY())
                || !Double.isFinite(session.finishingCorrectionVelocityZ())
                || session.progress() < 0.0D
                || session.progress() > 1.0D
                || session.targetProgress() < 0.0D
                || session.targetProgress() > 1.0D
                || (session.direction() != -1 && session.direction() != 1)
                || session.currentSpeed() < 0.0D
                || session.currentSpeed() > 3.0D
                || session.yOffset() < 0.0D
                || session.yOffset() > 2.4D
                || Math.abs(session.sideOffsetX()) > 4.0D
                || Math.abs(session.sideOffsetY()) > 4.0D
                || Math.abs(session.sideOffsetZ()) > 4.0D
                || session.pullTicks() < 0
                || session.railTicks() < 0
                || session.finishingTicks() < 0
                || session.finishingStartDistance() < 0.0D
                || session.finishingStartDistance() > 100_000.0D
                || session.previousFinishingDistance() < -1.0D
                || session.previousFinishingDistance() > 100_000.0D
                || session.finishingStallTicks() < 0
                || Math.abs(session.finishingCorrectionVelocityX()) > 3.0D
                || Math.abs(session.finishingCorrectionVelocityY()) > 3.0D
                || Math.abs(session.finishingCorrectionVelocityZ()) > 3.0D
                || (session.poweredLiftLookDirection() && !session.poweredLift())
                || session.createdAtMillis() <= 0L
                || isZiplineSessionExpired(session)) {
            return false;
        }
        // Phase names must parse and agree with the flags: ATTACHING exactly when pullingToStart,
        // POWERED_LIFT only on powered rides, RIDING only on unpowered ones, FINISHING never while
        // pulling, and a follow-up phase that is not ATTACHING. An unknown name makes valueOf
        // throw IllegalArgumentException, which the catch below turns into rejection.
        try {
            ZiplinePhase phase = ZiplinePhase.valueOf(session.phase());
            ZiplinePhase after = ZiplinePhase.valueOf(session.phaseAfterAttaching());
            if ((phase == ZiplinePhase.ATTACHING) != session.pullingToStart()
                    || (phase == ZiplinePhase.POWERED_LIFT && !session.poweredLift())
                    || (phase == ZiplinePhase.RIDING && session.poweredLift())
                    || (phase == ZiplinePhase.FINISHING && session.pullingToStart())
                    || after == ZiplinePhase.ATTACHING
                    || (after == ZiplinePhase.POWERED_LIFT && !session.poweredLift())
                    || (after == ZiplinePhase.RIDING && session.poweredLift())) {
                return false;
            }
        } catch (IllegalArgumentException invalidPhase) {
            return false;
        }
        // Without requireKnownLink only the session's own fields are checked.
        if (!requireKnownLink) {
            return true;
        }
        // The link must exist, its first anchor must lie in the session's world, and that world
        // must be loaded.
        ChainLink link = linksById.get(session.linkId());
        return link != null
                && session.worldName().equals(link.first().world())
                && Bukkit.getWorld(session.worldName()) != null;
    }

    /**
     * The timeout is clamped to between 1 second and 2,592,000 seconds (30 days), with one day as
     * the default. A creation time later than now gives a negative age, which also counts as
     * expired.
     */
    private boolean isZiplineSessionExpired(ZiplineSession session) {
        long timeoutSeconds = Math.max(1L, Math.min(2_592_000L,
                plugin.getConfig().getLong(
                        "zipline-resume-session-timeout-seconds",
                        86_400L)));
        long ageMillis = System.currentTimeMillis() - session.createdAtMillis();
        return ageMillis < 0L || ageMillis > timeoutSeconds * 1_000L;
    }

    /**
     * The delay is clamped to 1..40 ticks, default 2. Only the player id is captured, and the
     * player is looked up again when the task runs, so a player who has left by then is skipped.
     */
    public void scheduleZiplineResume(Player joiningPlayer) {
        if (joiningPlayer == null || !this.savedZiplineSessions.containsKey(joiningPlayer.getUniqueId())) {
            return;
        }
        int delayTicks = Math.max(1,
                Math.min(40, plugin.getConfig().getInt("zipline-resume-delay-ticks", 2)));
        UUID playerId = joiningPlayer.getUniqueId();
        plugin.getServer().getScheduler().runTaskLater(
                plugin,
                () -> {
                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null && player.isOnline()) {
                        this.resumeSavedZipline(player);
                    }
                },
                delayTicks);
    }

    /**
     * Rebuilds a live ride from the saved session only when every check passes. Any failure goes
     * through invalidateSavedZipline, which deletes the session and turns the player's gravity and
     * collision on. If a ride is already live for the player, the session is left as it is.
     */
    private void resumeSavedZipline(Player player) {
        UUID playerId = player.getUniqueId();
        if (this.ziplineRidesByPlayer.containsKey(playerId)) {
            return;
        }
        ZiplineSession session = this.savedZiplineSessions.get(playerId);
        if (session == null) {
            return;
        }
        // Settings may have changed since the session was saved, so both switches and the session
        // itself are checked again here.
        if (!this.isZiplineEnabled()
                || !this.isZiplineResumeEnabled()
                || !this.isStoredZiplineSessionValid(session, true)) {
            this.invalidateSavedZipline(player);
            return;
        }
        // The anchors are re-checked against the live blocks, since either may have been broken
        // while the player was away.
        ChainLink link = this.linksById.get(session.linkId());
        World world = Bukkit.getWorld(session.worldName());
        if (link == null
                || world == null
                || !session.worldName().equals(link.first().world())
                || !this.isValidAnchor(world, link.first())
                || !this.isValidAnchor(world, link.second())) {
            this.invalidateSavedZipline(player);
            return;
        }
        ZiplinePhase savedPhase;
        try {
            savedPhase = ZiplinePhase.valueOf(session.phase());
        } catch (IllegalArgumentException invalidPhase) {
            this.invalidateSavedZipline(player);
            return;
        }
        // A powered session is dropped if, under the current redstone and mode settings, the chain
        // no longer yields a lift target.
        if (session.poweredLift() && this.ziplinePoweredLiftTargetProgress(link, session.progress()) == null) {
            this.invalidateSavedZipline(player);
            return;
        }

        // Endpoints and length are recomputed from the current blocks instead of trusting stored
        // positions.
        Location first = this.getChainPoint(link, 0.0D);
        Location second = this.getChainPoint(link, 1.0D);
        Location expectedChainPoint = this.getChainPoint(link, session.progress());
        if (first == null || second == null || expectedChainPoint == null
                || !Objects.equals(world, first.getWorld())
                || !Objects.equals(world, second.getWorld())) {
            this.invalidateSavedZipline(player);
            return;
        }

        Vector sideOffset = new Vector(
                session.sideOffsetX(),
                session.sideOffsetY(),
                session.sideOffsetZ());
        double straightDistance = first.distance(second);
        double chainLength =
                this.approximateChainLength(first, second, straightDistance, 12);
        // The constructor only seeds the ride; the saved fields are copied over it below.
        ZiplineRide ride = new ZiplineRide(
                session.linkId(),
                first,
                second,
                session.progress(),
                session.targetProgress(),
                chainLength,
                session.yOffset(),
                sideOffset,
                session.previousGravity(),
                session.previousCollidable(),
                savedPhase == ZiplinePhase.ATTACHING && session.pullingToStart(),
                session.poweredLift(),
                session.poweredLiftLookDirection());
        ride.direction = session.direction();
        ride.phase = savedPhase;
        // pullingToStart is kept only if the ride was saved mid-attach, matching the validation
        // rule that ties the two together.
        ride.pullingToStart = savedPhase == ZiplinePhase.ATTACHING
                && session.pullingToStart();
        ride.pullTicks = session.pullTicks();
        ride.railTicks = session.railTicks();
        ride.finishingTicks = session.finishingTicks();
        ride.finishingStartDistance = session.finishingStartDistance();
        ride.previousFinishingDistance = session.previousFinishingDistance();
        ride.finishingStallTicks = session.finishingStallTicks();
        ride.cachedFinishingTarget = null;
        ride.finishingCorrectionVelocity = new Vector(
                session.finishingCorrectionVelocityX(),
                session.finishingCorrectionVelocityY(),
                session.finishingCorrectionVelocityZ());
        ride.finishingTimeoutExtended = false;
        // A ride saved mid-attach continues into its stored follow-up phase; any other ride
        // continues in the phase it was saved in.
        ZiplinePhase resumePhase;
        try {
            resumePhase = savedPhase == ZiplinePhase.ATTACHING
                    ? ZiplinePhase.valueOf(session.phaseAfterAttaching())
                    : savedPhase;
        } catch (IllegalArgumentException invalidPhase) {
            this.invalidateSavedZipline(player);
            return;
        }
        ride.phaseAfterAttaching = resumePhase;
        ride.currentSpeed = session.currentSpeed();
        // Speed is carried over only for the moving phases, and values of EPSILON or less count as
        // stopped.
        ride.resumeSpeedPending = (savedPhase == ZiplinePhase.RIDING
                || savedPhase == ZiplinePhase.POWERED_LIFT)
                && session.currentSpeed() > EPSILON;
        // The first tick after resuming only holds the player still.
        ride.resumeHoldTicks = 1;
        ride.sessionCreatedAtMillis = session.createdAtMillis();

        // Feet position for the saved progress. The player must be within
        // zipline-resume-max-distance of it (clamped 0.5..16, default 4), in the same world,
        // inside the border, and standing in clear space; otherwise the session is dropped.
        Location expectedFeet = this.ziplinePlayerTarget(expectedChainPoint, ride);
        Location current = player.getLocation();
        double resumeMaxDistance = Math.max(0.5D,
                Math.min(16.0D,
                        plugin.getConfig().getDouble(
                                "zipline-resume-max-distance",
                                4.0D)));
        if (!Objects.equals(player.getWorld(), world)
                || current.distanceSquared(expectedFeet)
                > resumeMaxDistance * resumeMaxDistance
                || !world.getWorldBorder().isInside(current)
                || !this.isZiplineFinishCandidateSafe(player, current)) {
            this.invalidateSavedZipline(player);
            return;
        }

        // Load the target chunk before the block checks below.
        world.getChunkAt(expectedFeet);
        // Body size for the clearance check, clamped to radius 0.1..0.7 and height 0.9..2.4.
        double playerRadius = Math.max(
                0.1D,
                Math.min(0.7D,
                        plugin.getConfig().getDouble(
                                "zipline-block-check-player-radius",
                                0.32D)));
        double playerHeight = Math.max(
                0.9D,
                Math.min(2.4D,
                        plugin.getConfig().getDouble(
                                "zipline-block-check-player-height",
                                1.8D)));
        // Near either end the body-space check is skipped, as in the other ride checks, because
        // endpoint progress values are exempt.
        boolean endpointExempt = this.isZiplineEndpointSkipped(
                ride.progress,
                this.ziplineBlockCheckEndpointSkip());
        // The resume point must be inside the border, have clear chain and ride points, and, away
        // from the ends, clear room for the player's body.
        if (!world.getWorldBorder().isInside(expectedFeet)
                || !this.isZiplineRidePointClear(
                        ride,
                        ride.progress,
                        expectedChainPoint,
                        expectedFeet,
                        true)
                || (!endpointExempt
                        && !this.isZiplinePlayerSpaceClear(
                                expectedFeet,
                                playerRadius,
                                playerHeight))) {
            this.invalidateSavedZipline(player);
            return;
        }
        // Every resumed ride, whatever phase it was saved in, first runs a reconnect pull to the
        // saved point. resumeSpeedPending is set again from the follow-up phase, so a ride
        // resuming into FINISHING carries no speed.
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
        ride.phase = ZiplinePhase.ATTACHING;
        ride.pullingToStart = true;
        ride.pullTicks = 0;
        ride.previousPullDistance = -1.0D;
        ride.pullStallTicks = 0;
        ride.reconnectAttaching = true;
        ride.resumeSpeedPending = (resumePhase == ZiplinePhase.RIDING
                || resumePhase == ZiplinePhase.POWERED_LIFT)
                && session.currentSpeed() > EPSILON;
        ride.resumeHoldTicks = 1;
        // The saved previousGravity and previousCollidable were copied into the ride, so the
        // player's original flags are restored when this ride ends.
        player.setGravity(false);
        if (plugin.getConfig().getBoolean(
                "zipline-disable-collision",
                true)) {
            player.setCollidable(false);
        }
        this.ziplineRidesByPlayer.put(playerId, ride);
        this.startZiplineUpdater();
    }

    /**
     * Turns gravity and collision on directly instead of restoring saved flags, because no ride
     * object is available here.
     */
    private void invalidateSavedZipline(Player player) {
        UUID playerId = player.getUniqueId();
        this.ziplineRidesByPlayer.remove(playerId);
        this.ziplineClickTicksByPlayer.remove(playerId);
        this.deleteZiplineSession(playerId, true);
        player.setGravity(true);
        player.setCollidable(true);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
    }

    /**
     * Entry point for redstone changes; it saves data only if a decoration was actually removed.
     */
    public void handleRedstonePowerChange() {
        this.dropDecorationsFromPoweredChains(true);
    }

    /**
     * tickPreviews passes false because it checks for an empty map once after its whole loop.
     */
    private void removePendingSelection(UUID playerId, boolean stopIfEmpty) {
        this.pendingSelections.remove(playerId);
        this.pendingSelectionMaterials.remove(playerId);
        this.clearPreview(playerId);
        if (stopIfEmpty && this.pendingSelections.isEmpty()) {
            this.stopPreviewUpdater();
        }
    }

    /**
     * Returns early when previews are disabled, the task already runs, or nobody has a selection.
     * The interval comes from preview-update-ticks, at least 1, and the first run follows after 1
     * tick.
     */
    private void startPreviewUpdater() {
        if (!this.isPreviewEnabled()) {
            return;
        }
        if (this.previewTaskId != -1) {
            return;
        }
        if (this.pendingSelections.isEmpty()) {
            return;
        }

        long interval = Math.max(1L, this.plugin.getConfig().getLong("preview-update-ticks", 3L));
        this.previewTaskId = this.plugin.getServer().getScheduler().scheduleSyncRepeatingTask(
                this.plugin,
                this::tickPreviews,
                1L,
                interval);
    }

    private void stopPreviewUpdater() {
        if (this.previewTaskId == -1) {
            return;
        }
        this.plugin.getServer().getScheduler().cancelTask(this.previewTaskId);
        this.previewTaskId = -1;
    }

    /**
     * Iterates over a copy of the keys, because removePendingSelection and updatePreview can
     * remove entries during the loop. Players who are offline lose their selection.
     */
    private void tickPreviews() {
        if (!this.isPreviewEnabled()) {
            this.stopPreviewUpdater();
            this.clearAllPreviews();
            return;
        }
        if (this.pendingSelections.isEmpty()) {
            this.stopPreviewUpdater();
            return;
        }

        for (UUID playerId : new ArrayList<>(this.pendingSelections.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                this.removePendingSelection(playerId, false);
                continue;
            }
            this.updatePreview(player);
        }

        if (this.pendingSelections.isEmpty()) {
            this.stopPreviewUpdater();
        }
    }

    /**
     * Draws a sagging preview chain from the first anchor to a point just in front of the player's
     * eyes, either moving the existing pieces or respawning them all.
     */
    private void updatePreview(Player player) {
        UUID playerId = player.getUniqueId();
        if (!this.isPreviewEnabled()) {
            this.clearPreview(playerId);
            return;
        }

        BlockKey first = this.pendingSelections.get(playerId);
        if (first == null) {
            this.clearPreview(playerId);
            return;
        }

        // A selection in an unloaded world or in a different world from the player is dropped
        // without a message.
        World world = Bukkit.getWorld(first.world());
        if (world == null || !Objects.equals(world, player.getWorld())) {
            this.removePendingSelection(playerId, true);
            return;
        }
        // A first anchor that is no longer valid is dropped with the selection-cleared message.
        if (!this.isValidAnchor(world, first)) {
            this.removePendingSelection(playerId, true);
            player.sendMessage(this.message("selection-cleared"));
            return;
        }

        // The first anchor point is computed toward the preview end, so in inset mode it shifts to
        // the side facing the player.
        Block firstBlock = world.getBlockAt(first.x(), first.y(), first.z());
        Location end = this.getPreviewEnd(player);
        Location start = this.computeAnchor(
                firstBlock,
                end.toVector().subtract(firstBlock.getLocation().toVector()));

        double distance = start.distance(end);
        // Preview bounds default to the link bounds but stay coarser. With min-segments 2,
        // max-segments 64 and segments-per-block 1.25, the preview range is 2..32 with density
        // max(0.2, 1.25 × 0.6) = 0.75, so a 6-block preview gets ceil(4.5) = 5 segments.
        int finalMinSegments = Math.max(1, this.plugin.getConfig().getInt("min-segments", 2));
        int finalMaxSegments = Math.max(finalMinSegments, this.plugin.getConfig().getInt("max-segments", 64));
        int minSegments = Math.max(1, this.plugin.getConfig().getInt("preview-min-segments", Math.min(2, finalMinSegments)));
        int maxSegments = Math.max(minSegments, this.plugin.getConfig().getInt("preview-max-segments", Math.min(32, finalMaxSegments)));
        double defaultPreviewDensity = Math.max(0.2D, this.plugin.getConfig().getDouble("segments-per-block", 1.25D) * 0.6D);
        double segmentsPerBlock = Math.max(0.2D, this.plugin.getConfig().getDouble("preview-segments-per-block", defaultPreviewDensity));
        int segmentCount = Math.max(minSegments, Math.min(maxSegments, (int) Math.ceil(distance * segmentsPerBlock)));
        if (segmentCount <= 0) {
            this.clearPreview(playerId);
            return;
        }

        // Falls back to the default chain when no material was stored for the player.
        Material material = this.pendingSelectionMaterials.getOrDefault(playerId, this.defaultChainMaterial());
        // preview-segment-thickness falls back to segment-thickness, and the result is clamped to
        // 0.08..1.
        float thickness = (float) Math.max(0.08D, Math.min(1.0D, this.plugin.getConfig().getDouble("preview-segment-thickness", this.plugin.getConfig().getDouble("segment-thickness", 0.82D))));
        PreviewState state = this.previewStatesByPlayer.get(playerId);
        // The cheap skip test runs before any curve is built.
        if (this.canSkipPreviewUpdate(state, world, start, end, material, segmentCount, thickness)) {
            return;
        }

        List<Location> points = this.buildCurvePoints(start, end, distance, segmentCount);
        this.applyEndpointGap(points);
        // applyEndpointGap moves points but never removes them, so the count here equals
        // segmentCount + 1 minus 1.
        segmentCount = points.size() - 1;
        if (segmentCount <= 0) {
            this.clearPreview(playerId);
            return;
        }

        // Preview pieces are untagged, so they carry no segment index or count.
        List<VisualPiece> visualPieces = this.buildVisualPieces(points, this.previewVisualMaxSegmentLength(), false);
        state = this.previewStatesByPlayer.computeIfAbsent(playerId, ignored -> new PreviewState());
        // Entities are reused only when the piece count, world and material all match and each
        // stored entity is still a valid BlockDisplay in that world; otherwise everything is
        // respawned.
        boolean canReuse = state.displayIds.size() == visualPieces.size()
                && Objects.equals(state.lastWorldName, world.getName())
                && state.lastMaterial == material;

        if (canReuse) {
            for (UUID displayId : state.displayIds) {
                Entity existing = Bukkit.getEntity(displayId);
                if (!(existing instanceof BlockDisplay) || !existing.isValid() || !Objects.equals(existing.getWorld(), world)) {
                    canReuse = false;
                    break;
                }
            }
        }

        // Rebuild path: the old entities are removed and a fresh state is registered before
        // spawning, so the new ids go into the new state.
        if (!canReuse) {
            this.clearPreview(playerId);
            state = new PreviewState();
            this.previewStatesByPlayer.put(playerId, state);
            // The preview id is derived from the player id, so preview entities never carry a real
            // link id.
            BlockData chainBlock = this.createChainBlockData(material);
            String previewId = "preview-" + playerId;
            for (VisualPiece visualPiece : visualPieces) {
                UUID displayId = this.spawnChainDisplay(
                        world,
                        visualPiece.start(),
                        visualPiece.end(),
                        chainBlock,
                        previewId,
                        DISPLAY_PREVIEW_SEGMENT,
                        null,
                        null,
                        null,
                        thickness);
                // spawnChainDisplay returns null for zero-length pieces, so displayIds can end up
                // shorter than visualPieces. The next frame then fails the size match and
                // rebuilds.
                if (displayId != null) {
                    state.displayIds.add(displayId);
                }
            }
        } else {
            // Reuse path: ids and pieces line up index by index, and each display is moved and
            // reshaped in place.
            for (int i = 0; i < visualPieces.size(); i++) {
                Entity entity = Bukkit.getEntity(state.displayIds.get(i));
                if (!(entity instanceof BlockDisplay display)) {
                    continue;
                }
                VisualPiece visualPiece = visualPieces.get(i);
                this.updateChainDisplayTransform(
                        display,
                        visualPiece.start(),
                        visualPiece.end(),
                        thickness);
            }
        }

        // Stores the inputs, including the post-gap segment count, for the next frame's skip test.
        this.rememberPreviewState(state, world, start, end, material, segmentCount, thickness);
    }

    /**
     * A frame is skipped only when the world, material, segment count and thickness are unchanged
     * and both ends moved no further than preview-min-update-distance. The comparison uses squared
     * distances; the default 0.03 blocks becomes 0.0009.
     */
    private boolean canSkipPreviewUpdate(
            PreviewState state,
            World world,
            Location start,
            Location end,
            Material material,
            int segmentCount,
            float thickness
    ) {
        if (state == null
                || state.displayIds.isEmpty()
                || state.lastStart == null
                || state.lastEnd == null) {
            return false;
        }
        if (!Objects.equals(state.lastWorldName, world.getName())
                || state.lastMaterial != material
                || state.lastSegmentCount != segmentCount
                || Math.abs(state.lastThickness - thickness) > 0.0001F) {
            return false;
        }
        double threshold = Math.max(0.0D, this.plugin.getConfig().getDouble("preview-min-update-distance", 0.03D));
        double thresholdSquared = threshold * threshold;
        return state.lastStart.distanceSquared(start) <= thresholdSquared
                && state.lastEnd.distanceSquared(end) <= thresholdSquared;
    }

    /**
     * Start and end are cloned so later changes to the caller's locations cannot alter the
     * remembered values.
     */
    private void rememberPreviewState(
            PreviewState state,
            World world,
            Location start,
            Location end,
            Material material,
            int segmentCount,
            float thickness
    ) {
        state.lastWorldName = world.getName();
        state.lastStart = start.clone();
        state.lastEnd = end.clone();
        state.lastMaterial = material;
        state.lastSegmentCount = segmentCount;
        state.lastThickness = thickness;
    }

    /**
     * A look vector of near-zero length falls back to +Z. With the defaults the end sits 0.45
     * blocks ahead of the eyes and 0.35 blocks below them.
     */
    private Location getPreviewEnd(Player player) {
        Location eye = player.getEyeLocation();
        Vector forward = eye.getDirection();
        if (forward.lengthSquared() <= EPSILON) {
            forward = new Vector(0.0D, 0.0D, 1.0D);
        } else {
            forward.normalize();
        }

        double forwardOffset = this.plugin.getConfig().getDouble("preview-forward-offset", 0.45D);
        double downOffset = this.plugin.getConfig().getDouble("preview-down-offset", 0.35D);
        return eye.clone().add(forward.multiply(forwardOffset)).subtract(0.0D, downOffset, 0.0D);
    }

    /**
     * Removing the state first means a second call for the same player does nothing.
     */
    private void clearPreview(UUID playerId) {
        PreviewState state = this.previewStatesByPlayer.remove(playerId);
        if (state == null) {
            return;
        }
        for (UUID displayId : state.displayIds) {
            Entity entity = Bukkit.getEntity(displayId);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
    }

    /**
     * Iterates over a copy because clearPreview removes map entries.
     */
    private void clearAllPreviews() {
        for (UUID playerId : new ArrayList<>(this.previewStatesByPlayer.keySet())) {
            this.clearPreview(playerId);
        }
    }

    /**
     * Two-click flow. The first click stores the anchor and starts the preview. Clicking the same
     * block again cancels. A different second block creates the link if the first anchor still
     * holds, both points share a world, the distance is within max-distance, and no link already
     * joins the pair.
     */
    public void handleChainPlacement(Player player, Block clickedBlock, ItemStack usedItem) {
        if (!isSupportedAnchor(clickedBlock)) {
            player.sendMessage(message("invalid-anchor"));
            return;
        }
        if (!isSupportedChainItem(usedItem)) {
            return;
        }

        // The clicked block was already checked as a supported anchor above, so only the first
        // block needs re-checking later.
        BlockKey clickedKey = BlockKey.fromBlock(clickedBlock);
        BlockKey previous = pendingSelections.get(player.getUniqueId());
        // A first click also remembers the held chain material for the preview and the link.
        if (previous == null) {
            pendingSelections.put(player.getUniqueId(), clickedKey);
            pendingSelectionMaterials.put(player.getUniqueId(), usedItem.getType());
            if (isPreviewEnabled()) {
                startPreviewUpdater();
                updatePreview(player);
            }
            player.sendMessage(message("first-point"));
            return;
        }

        if (previous.equals(clickedKey)) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }

        // The stored world may be gone, e.g. unloaded between clicks, or the first anchor broken, so
        // the selection is dropped instead of resolved.
        World previousWorld = Bukkit.getWorld(previous.world());
        if (previousWorld == null || !isValidAnchor(previousWorld, previous)) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }

        Block firstBlock = previousWorld.getBlockAt(previous.x(), previous.y(), previous.z());
        // Each anchor point is computed facing the other block, so in inset mode both ends shift
        // toward each other.
        Location firstLocation = computeAnchor(firstBlock, clickedBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location secondLocation = computeAnchor(clickedBlock, firstBlock.getLocation().toVector().subtract(clickedBlock.getLocation().toVector()));
        if (!Objects.equals(firstLocation.getWorld(), secondLocation.getWorld())) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }
        // The distance is measured between the anchor points, not the block corners; default 12
        // blocks. A pair that is too far keeps the selection, so the player can try another second
        // block.
        double maxDistance = plugin.getConfig().getDouble("max-distance", 12.0D);
        if (firstLocation.distance(secondLocation) > maxDistance) {
            player.sendMessage(message("too-far"));
            return;
        }

        // A duplicate pair clears the selection.
        String pairKey = buildPairKey(previous, clickedKey);
        if (pairToId.containsKey(pairKey)) {
            player.sendMessage(message("already-exists"));
            clearPendingSelection(player);
            return;
        }

        // Read the material before consuming the item: an emptied stack reports AIR.
        Material chainMaterial = usedItem.getType();
        // Creative players keep their item; in other modes one chain is taken from the held stack.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                clearPendingSelection(player);
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }
        // The link gets a random id, is indexed, written to data.yml and rendered before the
        // selection is cleared.
        ChainLink link = new ChainLink(UUID.randomUUID().toString(), previous, clickedKey, chainMaterial);
        addLink(link);
        saveData();
        render(link);
        clearPendingSelection(player);
        player.sendMessage(message("link-created"));
    }

    /**
     * Starts or transfers a ride from a clicked chain segment. The ride normally runs to the
     * chain's lowest sampled point, or toward a powered anchor when redstone is near. It is
     * refused when the clicked point is not high enough above the target, already at it, or the
     * path and the space for the player are blocked.
     */
    public void handleZiplineUse(Player player, Entity clickedDisplay) {
        if (!isZiplineEnabled()) {
            player.sendMessage(message("zipline-disabled"));
            return;
        }
        if (!player.hasPermission("hangingchains.zipline")) {
            player.sendMessage(message("no-permission"));
            return;
        }
        if (!isManagedDisplay(clickedDisplay)) {
            return;
        }

        // Only segment entities carry the link id and segment tags used here.
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!DISPLAY_SEGMENT.equals(displayType)) {
            return;
        }
        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null) {
            return;
        }

        // Clicking while riding counts as a transfer. It is allowed only to a different link and
        // only when transfers are enabled.
        ZiplineRide currentRide = ziplineRidesByPlayer.get(player.getUniqueId());
        boolean transfer = currentRide != null;
        if (transfer) {
            if (!plugin.getConfig().getBoolean("zipline-transfer-enabled", true)) {
                return;
            }
            if (Objects.equals(currentRide.linkId, linkId)) {
                return;
            }
        }

        ChainLink link = linksById.get(linkId);
        if (link == null) {
            return;
        }
        // The cooldown is checked after the link lookup, so clicks on stale entities do not use it
        // up.
        if (!checkZiplineClickCooldown(player)) {
            return;
        }

        Location firstPoint = getChainPoint(link, 0.0D);
        Location secondPoint = getChainPoint(link, 1.0D);
        if (firstPoint == null || secondPoint == null || !Objects.equals(firstPoint.getWorld(), player.getWorld())) {
            return;
        }

        // 25 evenly spaced samples; the lowest one becomes the downhill target.
        double downhillTargetProgress = findLowestChainProgress(link, 24);
        // Segment centres map to progress; for example, index 2 of 8 gives (2 + 0.5) / 8 = 0.3125.
        double currentClickedProgress = progressFromDisplaySegment(segmentIndex, segmentCount, downhillTargetProgress);
        // A non-null value means the chain is powered in a way that gives a lift target.
        Double poweredLiftTargetProgress = ziplinePoweredLiftTargetProgress(link, currentClickedProgress);
        boolean poweredLiftTarget = poweredLiftTargetProgress != null;
        // When both anchors are powered, the rider's facing chooses the direction.
        boolean poweredLiftLookDirection = poweredLiftTarget && ziplinePoweredLiftCanChooseDirection(link);
        if (poweredLiftLookDirection) {
            poweredLiftTargetProgress = ziplinePoweredLiftLookDirectionTargetProgress(link, player, currentClickedProgress,
                    poweredLiftTargetProgress, false);
        }

        double targetProgress = poweredLiftTarget ? poweredLiftTargetProgress : downhillTargetProgress;
        Location clickedChainPoint = getChainPoint(link, currentClickedProgress);
        Location targetChainPoint = getChainPoint(link, targetProgress);
        if (clickedChainPoint == null || targetChainPoint == null || !Objects.equals(clickedChainPoint.getWorld(), player.getWorld())) {
            return;
        }

        // Attach height above the feet, used for every check below and for the ride itself.
        double yOffset = ziplinePlayerYOffset(player);
        // The transfer distance is measured from the player's attach point to the clicked chain
        // point.
        if (transfer && !canZiplineTransferReach(player, clickedChainPoint, yOffset)) {
            player.sendMessage(message("zipline-transfer-too-far"));
            return;
        }

        // Downhill rides need the clicked point to be at least zipline-min-vertical-drop (default
        // 0.08) above the target; powered lifts skip this check.
        if (!poweredLiftTarget) {
            double minimumVerticalDrop = Math.max(0.0D, plugin.getConfig().getDouble("zipline-min-vertical-drop", 0.08D));
            if (clickedChainPoint.getY() - targetChainPoint.getY() < minimumVerticalDrop) {
                player.sendMessage(message("zipline-no-drop"));
                return;
            }
        }
        // Within 0.035 progress of the target there is nowhere to go; on a 12-block chain that is
        // about 0.4 blocks.
        if (Math.abs(currentClickedProgress - targetProgress) <= 0.035D) {
            player.sendMessage(message(poweredLiftTarget ? "zipline-at-powered-target" : "zipline-at-bottom"));
            return;
        }

        double straightDistance = firstPoint.distance(secondPoint);
        double approximateChainLength = approximateChainLength(firstPoint, secondPoint, straightDistance, 12);
        // The side offset is computed once here and stays fixed for the whole ride.
        Vector initialSideOffset = ziplineInitialSideOffset(
            player,
            firstPoint,
            secondPoint,
            currentClickedProgress,
            straightDistance,
            yOffset
        );
        // Optionally the whole chain must be clear, not only the part between the click and the
        // target.
        if (plugin.getConfig().getBoolean("zipline-block-check-full-chain", true)
                && !isZiplinePathClear(link, 0.0D, 1.0D, initialSideOffset, yOffset, false)) {
            player.sendMessage(message("zipline-blocked"));
            return;
        }
        if (!isZiplinePathClear(link, currentClickedProgress, targetProgress, initialSideOffset, yOffset, false)) {
            player.sendMessage(message("zipline-blocked"));
            return;
        }
        // A separate, looser body check along the ride, reported as the chain being too low.
        if (!isZiplinePlayerRideSpaceClear(link, currentClickedProgress, targetProgress, initialSideOffset, yOffset)) {
            player.sendMessage(message("zipline-too-low"));
            return;
        }

        // A transfer carries over the previous ride's saved flags, so the player's state from
        // before the first ride is what gets restored in the end, not the gravity-off state of the
        // ride being replaced.
        ZiplineRide previousRide = ziplineRidesByPlayer.remove(player.getUniqueId());
        boolean previousGravity = previousRide != null ? previousRide.previousGravity : player.hasGravity();
        boolean previousCollidable = previousRide != null ? previousRide.previousCollidable : player.isCollidable();
        // Transfers pull to the click only when both switches allow it.
        boolean pullToClickEnabled = plugin.getConfig().getBoolean("zipline-pull-to-click-enabled", true);
        if (transfer) {
            pullToClickEnabled = pullToClickEnabled && plugin.getConfig().getBoolean("zipline-transfer-pull-to-click", true);
        }
        ZiplineRide nextRide = new ZiplineRide(
            linkId,
            firstPoint,
            secondPoint,
            currentClickedProgress,
            targetProgress,
            approximateChainLength,
            yOffset,
            initialSideOffset,
            previousGravity,
            previousCollidable,
            pullToClickEnabled,
            poweredLiftTarget,
            poweredLiftLookDirection
        );
        // Keeps the original creation time across transfers.
        if (previousRide != null) {
            nextRide.sessionCreatedAtMillis = previousRide.sessionCreatedAtMillis;
        }
        ziplineRidesByPlayer.put(player.getUniqueId(), nextRide);
        // Keep an already saved session in sync with the new ride.
        if (savedZiplineSessions.containsKey(player.getUniqueId())) {
            savedZiplineSessions.put(player.getUniqueId(), snapshotZiplineRide(nextRide));
            saveZiplineSessions();
        }
        // Velocity is zeroed and gravity turned off before the updater starts, so the first tick
        // begins from rest.
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setGravity(false);
        if (plugin.getConfig().getBoolean("zipline-disable-collision", true)) {
            player.setCollidable(false);
        }
        startZiplineUpdater();
        playZiplineAttachSound(player);
        player.sendMessage(message(poweredLiftTarget ? "zipline-powered-lift-start" : (transfer ? "zipline-transfer" : "zipline-start")));
    }

    /**
     * The cooldown is clamped to 0..60 ticks, default 8, and 0 disables it. With a last click at
     * game time 1000, a click at 1005 is refused and one at 1008 is accepted and recorded. Refused
     * clicks do not move the stored time.
     */
    private boolean checkZiplineClickCooldown(Player player) {
        int cooldownTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-transfer-cooldown-ticks", 8)));
        if (cooldownTicks <= 0) {
            return true;
        }
        long gameTime = player.getWorld().getGameTime();
        UUID playerId = player.getUniqueId();
        Long lastTick = ziplineClickTicksByPlayer.get(playerId);
        if (lastTick != null && gameTime - lastTick < cooldownTicks) {
            return false;
        }
        ziplineClickTicksByPlayer.put(playerId, gameTime);
        return true;
    }

    /**
     * Reach is clamped to 0.5..12 blocks, default 5.5, and compared squared; with the default, up
     * to 30.25.
     */
    private boolean canZiplineTransferReach(Player player, Location clickedPoint, double yOffset) {
        double maxTransferDistance = Math.max(0.5D, Math.min(12.0D, plugin.getConfig().getDouble("zipline-transfer-max-distance", 5.5D)));
        Vector playerAttachPoint = player.getLocation().toVector().add(new Vector(0.0D, yOffset, 0.0D));
        return playerAttachPoint.distanceSquared(clickedPoint.toVector()) <= maxTransferDistance * maxTransferDistance;
    }

    /**
     * Checks samples + 1 evenly spaced points between the two progress values, skipping the
     * endpoint zones. A null chain point or a blocked point fails the path. No ride is passed on,
     * so no ride-specific state is used.
     */
    private boolean isZiplinePathClear(ChainLink link,
                                       double startProgress,
                                       double endProgress,
                                       Vector currentSideOffset,
                                       double yOffset,
                                       boolean checkPlayerSpace) {
        if (!plugin.getConfig().getBoolean("zipline-block-check-enabled", true)) {
            return true;
        }
        // Clamped to 2..64, default 18, which gives 19 checked points.
        int samples = Math.max(2, Math.min(64, plugin.getConfig().getInt("zipline-block-check-samples", 18)));
        double endpointSkip = ziplineBlockCheckEndpointSkip();
        for (int i = 0; i <= samples; i++) {
            double ratio = (double) i / samples;
            // Works in either direction: when endProgress is below startProgress the ratio walks
            // backward.
            double progress = clamp01(startProgress + (endProgress - startProgress) * ratio);
            if (isZiplineEndpointSkipped(progress, endpointSkip)) {
                continue;
            }
            Location point = getChainPoint(link, progress);
            if (point == null) {
                return false;
            }
            Location rideTarget = ziplinePlayerTarget(point, yOffset, currentSideOffset);
            if (!isZiplineRidePointClear(null, progress, point, rideTarget, checkPlayerSpace)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Body-space check along the route, with its own switch, sample count and body size, so it can
     * be tuned apart from the chain check.
     */
    private boolean isZiplinePlayerRideSpaceClear(ChainLink link,
                                                  double startProgress,
                                                  double endProgress,
                                                  Vector currentSideOffset,
                                                  double yOffset) {
        if (!plugin.getConfig().getBoolean("zipline-low-chain-check-enabled", true)) {
            return true;
        }
        int samples = Math.max(2, Math.min(64, plugin.getConfig().getInt("zipline-low-chain-check-samples", 18)));
        double endpointSkip = ziplineBlockCheckEndpointSkip();
        // Radius clamped to 0.1..0.7 and height to 0.9..2.4.
        double playerRadius = Math.max(0.1D, Math.min(0.7D, plugin.getConfig().getDouble("zipline-low-chain-player-radius", 0.32D)));
        double playerHeight = Math.max(0.9D, Math.min(2.4D, plugin.getConfig().getDouble("zipline-low-chain-player-height", 1.8D)));
        for (int i = 0; i <= samples; i++) {
            double ratio = (double) i / samples;
            double progress = clamp01(startProgress + (endProgress - startProgress) * ratio);
            if (isZiplineEndpointSkipped(progress, endpointSkip)) {
                continue;
            }
            Location point = getChainPoint(link, progress);
            if (point == null) {
                return false;
            }
            Location rideTarget = ziplinePlayerTarget(point, yOffset, currentSideOffset);
            if (!isZiplinePlayerSpaceClear(rideTarget, playerRadius, playerHeight)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used by the per-tick checks, where body space is tested only in strict mode.
     */
    private boolean isZiplineRidePointClear(ZiplineRide ride,
                                            double progress,
                                            Location chainPoint,
                                            Location rideTarget) {
        return isZiplineRidePointClear(ride, progress, chainPoint, rideTarget, shouldStrictlyCheckZiplinePlayerSpace());
    }

    /**
     * Checks the chain point with a small radius in all six directions, then optionally the
     * player's body at three heights. Endpoint progress values always pass.
     */
    private boolean isZiplineRidePointClear(ZiplineRide ride,
                                            double progress,
                                            Location chainPoint,
                                            Location rideTarget,
                                            boolean checkPlayerSpace) {
        if (!plugin.getConfig().getBoolean("zipline-block-check-enabled", true)) {
            return true;
        }
        if (chainPoint == null || rideTarget == null) {
            return false;
        }
        if (isZiplineEndpointSkipped(progress, ziplineBlockCheckEndpointSkip())) {
            return true;
        }

        // Chain radius clamped to 0..0.6, default 0.18; with 0 only the centre point is tested.
        double chainRadius = Math.max(0.0D, Math.min(0.6D, plugin.getConfig().getDouble("zipline-block-check-radius", 0.18D)));
        if (!isZiplineLocationClear(chainPoint, chainRadius, true)) {
            return false;
        }

        // The body check needs both the caller's request and the zipline-block-check-player-space
        // switch.
        if (!checkPlayerSpace || !plugin.getConfig().getBoolean("zipline-block-check-player-space", true)) {
            return true;
        }
        double playerRadius = Math.max(0.1D, Math.min(0.7D, plugin.getConfig().getDouble("zipline-block-check-player-radius", 0.32D)));
        double playerHeight = Math.max(0.9D, Math.min(2.4D, plugin.getConfig().getDouble("zipline-block-check-player-height", 1.8D)));
        return isZiplinePlayerSpaceClear(rideTarget, playerRadius, playerHeight);
    }

    /**
     * The feet are placed so that the attach point yOffset above them touches the chain, shifted
     * by the side offset.
     */
    private Location ziplinePlayerTarget(Location chainPoint, double yOffset, Vector currentSideOffset) {
        Vector sideOffset = currentSideOffset == null ? new Vector(0.0D, 0.0D, 0.0D) : currentSideOffset;
        return chainPoint.clone().add(sideOffset).subtract(0.0D, yOffset, 0.0D);
    }

    /**
     * Clamped to 0..0.2, default 0.04.
     */
    private double ziplineBlockCheckEndpointSkip() {
        return Math.max(0.0D, Math.min(0.2D, plugin.getConfig().getDouble("zipline-block-check-endpoint-skip-progress", 0.04D)));
    }

    /**
     * With 0.04, progress up to 0.04 or from 0.96 onward is skipped. A skip of EPSILON or less
     * disables skipping.
     */
    private boolean isZiplineEndpointSkipped(double progress, double endpointSkip) {
        return endpointSkip > EPSILON && (progress <= endpointSkip || progress >= 1.0D - endpointSkip);
    }

    /**
     * Samples just above the feet, at mid-body and just below the head; for height 1.8 that is
     * 0.10, 0.90 and 1.70 above the feet.
     */
    private boolean isZiplinePlayerSpaceClear(Location rideTarget, double radius, double height) {
        double[] yOffsets = new double[] {
                0.10D,
                Math.max(0.10D, height * 0.50D),
                Math.max(0.10D, height - 0.10D)
        };
        for (double yOffset : yOffsets) {
            Location sample = rideTarget.clone().add(0.0D, yOffset, 0.0D);
            if (!isZiplineLocationClear(sample, radius, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fails for a null location or one without a world. Otherwise it checks the centre and four
     * horizontal points at the radius, plus one above and one below when includeVertical is set.
     * The first blocked point ends the check.
     */
    private boolean isZiplineLocationClear(Location location, double radius, boolean includeVertical) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        if (!isZiplinePointClear(location)) {
            return false;
        }
        // A radius at or below EPSILON means only the centre point is checked.
        if (radius <= EPSILON) {
            return true;
        }
        if (!isZiplinePointClear(location.clone().add(radius, 0.0D, 0.0D))) {
            return false;
        }
        if (!isZiplinePointClear(location.clone().add(-radius, 0.0D, 0.0D))) {
            return false;
        }
        if (!isZiplinePointClear(location.clone().add(0.0D, 0.0D, radius))) {
            return false;
        }
        if (!isZiplinePointClear(location.clone().add(0.0D, 0.0D, -radius))) {
            return false;
        }
        if (includeVertical) {
            if (!isZiplinePointClear(location.clone().add(0.0D, radius, 0.0D))) {
                return false;
            }
            return isZiplinePointClear(location.clone().add(0.0D, -radius, 0.0D));
        }
        return true;
    }

    /**
     * Resolves the block containing the point and tests that exact point against it.
     */
    private boolean isZiplinePointClear(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return isZiplineBlockClear(location.getBlock(), location);
    }

    /**
     * Air, passable blocks and ignored foliage are clear. With precise collision off, any other
     * block blocks. With it on, the point is blocked only when it lies inside the block's bounding
     * box grown by the tolerance, so the open half of a slab stays clear. An exception counts as
     * blocked.
     */
    private boolean isZiplineBlockClear(Block block, Location contactPoint) {
        if (block == null) {
            return false;
        }
        Material type = block.getType();
        if (type.isAir() || block.isPassable() || isZiplineIgnoredSoftBlock(type)) {
            return true;
        }
        if (!plugin.getConfig().getBoolean("zipline-block-check-precise-collision", true)) {
            return false;
        }
        try {
            BoundingBox boundingBox = block.getBoundingBox();
            if (boundingBox == null || isEmptyBoundingBox(boundingBox)) {
                return true;
            }
            return !containsWithTolerance(boundingBox, contactPoint, ziplineBlockCheckCollisionTolerance());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Strict mode needs both keys, and both default to false here.
     */
    private boolean shouldStrictlyCheckZiplinePlayerSpace() {
        return plugin.getConfig().getBoolean("zipline-block-check-player-space", false)
                && plugin.getConfig().getBoolean("zipline-block-check-player-space-strict", false);
    }

    /**
     * Clamped to 0..0.08, default 0.01.
     */
    private double ziplineBlockCheckCollisionTolerance() {
        return Math.max(0.0D, Math.min(0.08D, plugin.getConfig().getDouble("zipline-block-check-collision-tolerance", 0.01D)));
    }

    /**
     * A box with any extent at or below EPSILON has no volume to collide with.
     */
    private boolean isEmptyBoundingBox(BoundingBox boundingBox) {
        return boundingBox.getMaxX() - boundingBox.getMinX() <= EPSILON
                || boundingBox.getMaxY() - boundingBox.getMinY() <= EPSILON
                || boundingBox.getMaxZ() - boundingBox.getMinZ() <= EPSILON;
    }

    /**
     * The bounds are inclusive and grown by the tolerance; for a box from 0 to 1 and tolerance
     * 0.01, x = 1.005 counts as inside.
     */
    private boolean containsWithTolerance(BoundingBox boundingBox, Location location, double tolerance) {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        return x >= boundingBox.getMinX() - tolerance
                && x <= boundingBox.getMaxX() + tolerance
                && y >= boundingBox.getMinY() - tolerance
                && y <= boundingBox.getMaxY() + tolerance
                && z >= boundingBox.getMinZ() - tolerance
                && z <= boundingBox.getMaxZ() + tolerance;
    }

    /**
     * Foliage the rider may pass through. The whole filter can be turned off, in which case these
     * blocks block like any other.
     */
    private boolean isZiplineIgnoredSoftBlock(Material type) {
        if (!plugin.getConfig().getBoolean("zipline-block-check-ignore-foliage", true)) {
            return false;
        }
        // All leaves pass, whatever their name.
        if (Tag.LEAVES.isTagged(type)) {
            return true;
        }
        String name = type.name();
        // Full blocks whose names hold one of the words below, e.g. GRASS_BLOCK or MUSHROOM_STEM,
        // are terrain, not foliage.
        if (name.endsWith("_BLOCK") || name.equals("MUSHROOM_STEM") || name.equals("MUDDY_MANGROVE_ROOTS")) {
            return false;
        }
        // Names are matched as substrings, so any other material whose name contains one of these
        // words is ignored too.
        return name.contains("GRASS")
                || name.contains("FERN")
                || name.contains("VINE")
                || name.contains("ROOTS")
                || name.contains("SAPLING")
                || name.contains("FLOWER")
                || name.contains("BUSH")
                || name.contains("MUSHROOM")
                || name.contains("SEAGRASS")
                || name.contains("KELP")
                || name.contains("MOSS_CARPET")
                || name.contains("LILY_PAD")
                || name.contains("SPORE_BLOSSOM")
                || name.contains("GLOW_LICHEN")
                || name.equals("COBWEB")
                || name.equals("SNOW");
    }

    /**
     * With missing or bad tags, the ride starts from the end away from the low point: a low point
     * at 0.5 or below gives start 1.0, otherwise 0.0. Otherwise the segment centre is used; index
     * 5 of 8 gives 5.5 / 8 = 0.6875.
     */
    private double progressFromDisplaySegment(Integer segmentIndex, Integer segmentCount, double fallbackTarget) {
        if (segmentIndex == null || segmentCount == null || segmentCount <= 0) {
            return fallbackTarget <= 0.5D ? 1.0D : 0.0D;
        }
        return clamp01((segmentIndex + 0.5D) / segmentCount);
    }

    /**
     * Returns the anchor progress (0 or 1) that a powered lift should head to, or null when there
     * is no lift. No lift results when the feature is off, the world or blocks are missing,
     * neither anchor has power nearby, or the mode's rule yields nothing.
     */
    private Double ziplinePoweredLiftTargetProgress(ChainLink link, double currentProgress) {
        if (!plugin.getConfig().getBoolean("zipline-powered-lift-enabled", true)) {
            return null;
        }
        Location first = getChainPoint(link, 0.0D);
        Location second = getChainPoint(link, 1.0D);
        if (first == null || second == null || first.getWorld() == null) {
            return null;
        }
        Block firstBlock = blockFromKey(link.first());
        Block secondBlock = blockFromKey(link.second());
        if (firstBlock == null || secondBlock == null) {
            return null;
        }
        boolean firstPowered = hasRedstonePowerNear(firstBlock);
        boolean secondPowered = hasRedstonePowerNear(secondBlock);
        if (!firstPowered && !secondPowered) {
            return null;
        }

        // Mode names are trimmed, upper-cased and have hyphens turned into underscores, so
        // "powered-anchor" matches POWERED_ANCHOR. Any other value, including the default, uses
        // the top-anchor rule below.
        String mode = plugin.getConfig().getString("zipline-powered-lift-mode", "TOP_ANCHOR_UP_BOTH_CHOOSE");
        mode = mode == null ? "TOP_ANCHOR_UP_BOTH_CHOOSE" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if ("POWERED_ANCHOR".equals(mode)) {
            if (firstPowered && !secondPowered) {
                return 0.0D;
            }
            if (secondPowered && !firstPowered) {
                return 1.0D;
            }
            // With both anchors powered, the conflict mode decides.
            return ziplinePoweredLiftConflictTarget(first, second, currentProgress);
        }

        // Otherwise only a powered upper anchor pulls the rider up.
        double topProgress = first.getY() >= second.getY() ? 0.0D : 1.0D;
        // At equal heights the first anchor counts as the top. If the top anchor has no power
        // nearby there is no lift, even when the lower one is powered.
        boolean topPowered = topProgress <= 0.5D ? firstPowered : secondPowered;
        return topPowered ? topProgress : null;
    }

    /**
     * Each axis has its own key and falls back to the shared radius.
     */
    private int ziplinePoweredLiftRedstoneRadiusX() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-x");
    }

    private int ziplinePoweredLiftRedstoneRadiusY() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-y");
    }

    private int ziplinePoweredLiftRedstoneRadiusZ() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-z");
    }

    /**
     * The shared default is 5, and each axis is clamped to 0..16. With 5 on every axis, 11 × 11 ×
     * 11 = 1331 blocks are examined per anchor.
     */
    private int configuredZiplinePoweredLiftRedstoneRadius(String key) {
        int fallback = plugin.getConfig().getInt("zipline-powered-lift-redstone-radius", 5);
        return Math.max(0, Math.min(16, plugin.getConfig().getInt(key, fallback)));
    }

    /**
     * Both anchors powered lets the rider's facing choose the direction.
     */
    private boolean ziplinePoweredLiftCanChooseDirection(ChainLink link) {
        if (!plugin.getConfig().getBoolean("zipline-powered-lift-enabled", true)) {
            return false;
        }

        Block firstBlock = blockFromKey(link.first());
        Block secondBlock = blockFromKey(link.second());
        if (firstBlock == null || secondBlock == null) {
            return false;
        }

        return hasRedstonePowerNear(firstBlock) && hasRedstonePowerNear(secondBlock);
    }

    /**
     * Decides the target when both anchors are powered. DISABLED_WHEN_BOTH_POWERED gives no lift.
     * NEAREST_POWERED_ANCHOR picks the end nearer the current progress, so exactly 0.5 picks the
     * first anchor. LOWER_POWERED_ANCHOR picks the lower end. Any other value picks the higher
     * end, and ties go to the first anchor in both height rules.
     */
    private Double ziplinePoweredLiftConflictTarget(Location start, Location end, double currentProgress) {
        String mode = plugin.getConfig().getString("zipline-powered-lift-conflict-mode", "HIGHER_POWERED_ANCHOR");
        mode = mode == null ? "HIGHER_POWERED_ANCHOR" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        if ("DISABLED_WHEN_BOTH_POWERED".equals(mode)) {
            return null;
        }
        if ("NEAREST_POWERED_ANCHOR".equals(mode)) {
            return currentProgress <= 0.5D ? 0.0D : 1.0D;
        }
        if ("LOWER_POWERED_ANCHOR".equals(mode)) {
            return start.getY() <= end.getY() ? 0.0D : 1.0D;
        }

        return start.getY() >= end.getY() ? 0.0D : 1.0D;
    }

    /**
     * Clamped to 0.02..2 blocks per tick, default 0.5.
     */
    private double ziplinePoweredLiftSpeed() {
        return Math.max(
                0.02D,
                Math.min(2.0D, plugin.getConfig().getDouble("zipline-powered-lift-speed-blocks-per-tick", 0.50D))
        );
    }

    /**
     * Chooses 1.0 when the player looks along the chain from the first anchor toward the second,
     * 0.0 when looking the other way, and the fallback inside the deadzone. With the default
     * deadzone of 0.15, a dot product of 0.6 gives 1.0, -0.6 gives 0.0, and 0.1 gives the
     * fallback.
     */
    private double ziplinePoweredLiftLookDirectionTargetProgress(
            ChainLink link,
            Player player,
            double startProgress,
            double previousTarget,
            boolean keepPreviousIfNeutral
    ) {
        // While riding, keepPreviousIfNeutral keeps the current target; at the start the higher
        // end is used instead.
        Location start = getChainPoint(link, 0.0D);
        Location end = getChainPoint(link, 1.0D);

        if (start == null || end == null || !Objects.equals(start.getWorld(), end.getWorld())) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }

        // The comparison is horizontal only; for a vertical chain the full vector is used.
        Vector chainDirection = end.toVector().subtract(start.toVector());
        chainDirection.setY(0.0D);
        if (chainDirection.lengthSquared() <= EPSILON) {
            chainDirection = end.toVector().subtract(start.toVector());
        }
        if (chainDirection.lengthSquared() <= EPSILON) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }
        chainDirection.normalize();

        // Looking straight up or down has no horizontal part and counts as neutral.
        Vector looking = player.getEyeLocation().getDirection();
        looking.setY(0.0D);
        if (looking.lengthSquared() <= EPSILON) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }
        looking.normalize();

        double deadzone = Math.max(0.0D, Math.min(0.95D, plugin.getConfig().getDouble("zipline-powered-lift-look-chain-deadzone", 0.15D)));
        double dot = looking.dot(chainDirection);

        if (dot > deadzone) {
            return 1.0D;
        }
        if (dot < -deadzone) {
            return 0.0D;
        }
        return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
    }

    /**
     * Ties go to the first anchor; with no loaded world it returns 0.
     */
    private double higherChainEndProgress(ChainLink link) {
        Location start = getChainPoint(link, 0.0D);
        Location end = getChainPoint(link, 1.0D);
        if (start == null || end == null) {
            return 0.0D;
        }
        return start.getY() >= end.getY() ? 0.0D : 1.0D;
    }

    /**
     * Runs each rail tick for look-direction lifts. If one anchor has lost power, the rule-based
     * target is used instead. A change of more than 0.001 re-aims the ride and resets railTicks,
     * so the start speed ramp plays again.
     */
    private void updatePoweredLiftLookDirection(Player player, ChainLink link, ZiplineRide ride) {
        double target;

        if (ziplinePoweredLiftCanChooseDirection(link)) {
            target = ziplinePoweredLiftLookDirectionTargetProgress(link, player, ride.progress, ride.targetProgress, true);
        } else {
            Double lockedTarget = ziplinePoweredLiftTargetProgress(link, ride.progress);
            if (lockedTarget == null) {
                return;
            }
            target = lockedTarget;
        }

        target = clamp01(target);
        if (Math.abs(target - ride.targetProgress) <= 0.001D) {
            return;
        }

        ride.targetProgress = target;
        ride.direction = ride.targetProgress >= ride.progress ? 1 : -1;
        ride.railTicks = 0;
    }

    /**
     * Returns false when block-decorations-on-powered-chain is off, so decorations may be placed
     * on powered chains.
     */
    private boolean areDecorationsBlockedByPower(ChainLink link) {
        if (!plugin.getConfig().getBoolean("block-decorations-on-powered-chain", true)) {
            return false;
        }
        return isChainPowered(link);
    }

    /**
     * A chain counts as powered if either anchor has redstone power within the configured box.
     */
    private boolean isChainPowered(ChainLink link) {
        if (link == null) {
            return false;
        }

        Block firstBlock = blockFromKey(link.first());
        Block secondBlock = blockFromKey(link.second());
        if (firstBlock == null && secondBlock == null) {
            return false;
        }
        return hasRedstonePowerNear(firstBlock) || hasRedstonePowerNear(secondBlock);
    }

    /**
     * Returns null when the world is not loaded.
     */
    private Block blockFromKey(BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null) {
            return null;
        }
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    /**
     * Uses the powered-lift radius settings, so decoration blocking and lift detection share one
     * detection box.
     */
    private boolean hasRedstonePowerNear(Block block) {
        return hasRedstonePowerNear(
                block,
                ziplinePoweredLiftRedstoneRadiusX(),
                ziplinePoweredLiftRedstoneRadiusY(),
                ziplinePoweredLiftRedstoneRadiusZ()
        );
    }

    /**
     * Scans the whole box around the block, including the block itself at offset 0,0,0, and stops
     * at the first block that is powered directly, indirectly or by block power above 0.
     */
    private boolean hasRedstonePowerNear(Block block, int radiusX, int radiusY, int radiusZ) {
        if (block == null) {
            return false;
        }

        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dy = -radiusY; dy <= radiusY; dy++) {
                for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                    Block near = block.getRelative(dx, dy, dz);
                    if (near.isBlockPowered() || near.isBlockIndirectlyPowered() || near.getBlockPower() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing if the task already runs or dropping is switched off. The interval comes from
     * the config, at least 1 tick.
     */
    private void startPoweredDecorationDropper() {
        if (poweredDecorationDropTaskId != -1 || !shouldDropDecorationsWhenPowered()) {
            return;
        }

        long intervalTicks = Math.max(1L, plugin.getConfig().getLong("powered-decoration-drop-check-interval-ticks", 10L));
        poweredDecorationDropTaskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(
                plugin,
                () -> dropDecorationsFromPoweredChains(true),
                1L,
                intervalTicks
        );
    }

    /**
     * Safe to call when the task is not running.
     */
    private void stopPoweredDecorationDropper() {
        if (poweredDecorationDropTaskId == -1) {
            return;
        }

        plugin.getServer().getScheduler().cancelTask(poweredDecorationDropTaskId);
        poweredDecorationDropTaskId = -1;
    }

    private boolean shouldDropDecorationsWhenPowered() {
        return plugin.getConfig().getBoolean("drop-decorations-when-chain-powered", true);
    }

    /**
     * When the feature is switched off, this also stops its own task. Iterates over a copy of the
     * links because render can remove a link whose anchors are no longer valid.
     */
    private void dropDecorationsFromPoweredChains(boolean save) {
        if (!shouldDropDecorationsWhenPowered()) {
            stopPoweredDecorationDropper();
            return;
        }

        boolean changed = false;

        for (ChainLink link : new ArrayList<>(linksById.values())) {
            if (!isChainPowered(link) || !hasAnyDecoration(link.id())) {
                continue;
            }

            // Decorations are dropped as items, and the link is re-rendered without them.
            if (removeAllDecorationsFromLink(link, true)) {
                changed = true;
                render(link);
            }
        }

        if (changed && save) {
            saveData();
        }
    }

    /**
     * A link counts as decorated if any of the four per-link id sets has entries.
     */
    private boolean hasAnyDecoration(String linkId) {
        return !lanternIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !flagIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !endRodIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !potIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty();
    }

    /**
     * Each decoration drops at its own position along the chain. Lists are copied before removal
     * because the remove helpers edit the per-link sets.
     */
    private boolean removeAllDecorationsFromLink(ChainLink link, boolean dropItems) {
        if (link == null || !hasAnyDecoration(link.id())) {
            return false;
        }

        String linkId = link.id();

        for (ChainLantern lantern : new ArrayList<>(getLanterns(linkId))) {
            Location dropLocation = safeDropLocation(getLanternLocation(link, lantern.progress()), link, lantern.progress());
            removeLantern(lantern.id(), dropItems, dropLocation);
        }

        for (ChainFlag flag : new ArrayList<>(getFlags(linkId))) {
            Location dropLocation = safeDropLocation(getFlagLocation(link, flag.progress()), link, flag.progress());
            removeFlag(flag.id(), dropItems, dropLocation);
        }

        for (ChainEndRod endRod : new ArrayList<>(getEndRods(linkId))) {
            Location dropLocation = safeDropLocation(getEndRodLocation(link, endRod.progress()), link, endRod.progress());
            removeEndRod(endRod.id(), dropItems, dropLocation);
        }

        for (ChainPot pot : new ArrayList<>(getPots(linkId))) {
            Location dropLocation = safeDropLocation(getPotLocation(link, pot.progress()), link, pot.progress());
            removePot(pot.id(), dropItems, dropLocation);
        }

        // Reaching here means at least one decoration existed, so the caller re-renders.
        return true;
    }

    /**
     * Fallback chain for a drop point: the preferred location, then the chain point, then the
     * centre of the first anchor block, and finally null, in which case nothing is dropped.
     */
    private Location safeDropLocation(Location preferred, ChainLink link, double fallbackProgress) {
        if (preferred != null && preferred.getWorld() != null) {
            return preferred;
        }

        Location chainPoint = getChainPoint(link, fallbackProgress);
        if (chainPoint != null && chainPoint.getWorld() != null) {
            return chainPoint;
        }

        Block block = link == null ? null : blockFromKey(link.first());
        if (block != null && block.getWorld() != null) {
            return block.getLocation().add(0.5D, 0.5D, 0.5D);
        }

        return null;
    }

    /**
     * Samples are clamped to 2..64, and the strict less-than keeps the earliest of equally low
     * points. With 24 samples progress steps by 1/24, so a symmetric chain between equal anchors
     * yields exactly 0.5.
     */
    private double findLowestChainProgress(ChainLink link, int samples) {
        int safeSamples = Math.max(2, Math.min(64, samples));
        double bestProgress = 0.0D;
        double bestY = Double.MAX_VALUE;

        for (int i = 0; i <= safeSamples; i++) {
            double progress = (double) i / safeSamples;
            Location point = getChainPoint(link, progress);
            if (point != null && point.getY() < bestY) {
                bestY = point.getY();
                bestProgress = progress;
            }
        }

        return clamp01(bestProgress);
    }

    /**
     * Runs every tick starting next tick, but only while at least one ride exists.
     */
    private void startZiplineUpdater() {
        if (ziplineTaskId != -1 || ziplineRidesByPlayer.isEmpty()) {
            return;
        }

        ziplineTaskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(
                plugin,
                this::tickZiplines,
                1L,
                1L
        );
    }

    private void stopZiplineUpdater() {
        if (ziplineTaskId == -1) {
            return;
        }

        plugin.getServer().getScheduler().cancelTask(ziplineTaskId);
        ziplineTaskId = -1;
    }

    /**
     * One step for every ride. Offline players are paused or dropped; sneaking, a removed link or
     * a world change ends the ride; otherwise the ride holds, pulls, finishes or takes a rail
     * step, with a collision check on every rail step.
     */
    private void tickZiplines() {
        // Turning ziplines off mid-ride ends every ride and deletes all saved sessions.
        if (!isZiplineEnabled()) {
            finishAllZiplines(false);
            deleteAllZiplineSessions();
            return;
        }

        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
            return;
        }

        // Iterates over a copy because many branches remove the current ride.
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            ZiplineRide ride = entry.getValue();

            // An offline player is not touched; the ride is only saved or deleted and then
            // removed.
            if (player == null || !player.isOnline()) {
                if (isZiplineResumeEnabled()) {
                    savedZiplineSessions.put(entry.getKey(), snapshotZiplineRide(ride));
                    saveZiplineSessions();
                } else {
                    deleteZiplineSession(entry.getKey(), true);
                }
                ziplineRidesByPlayer.remove(entry.getKey());
                continue;
            }

            if (plugin.getConfig().getBoolean("zipline-stop-on-sneak", true) && player.isSneaking()) {
                finishZipline(player, ride, false);
                continue;
            }

            ChainLink link = linksById.get(ride.linkId);
            if (link == null) {
                finishZipline(player, ride, false);
                continue;
            }

            if (!Objects.equals(ride.start.getWorld(), player.getWorld())) {
                finishZipline(player, ride, false);
                continue;
            }

            // Gravity, fall distance and collision are reapplied every tick, so changes made
            // elsewhere during the ride are overridden.
            player.setGravity(false);
            player.setFallDistance(0.0F);

            if (plugin.getConfig().getBoolean("zipline-disable-collision", true) && player.isCollidable()) {
                player.setCollidable(false);
            }

            // While a resume hold lasts, only the velocity is zeroed and the rest of the step is
            // skipped.
            if (ride.resumeHoldTicks > 0) {
                ride.resumeHoldTicks--;
                player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
                continue;
            }

            if (ride.pullingToStart) {
                tickZiplinePull(player, ride);
                continue;
            }

            // Finishing has its own step, and the rail logic below is skipped.
            if (ride.phase == ZiplinePhase.FINISHING) {
                tickZiplineFinishing(player, ride);
                continue;
            }

            if (ride.poweredLift && ride.poweredLiftLookDirection) {
                updatePoweredLiftLookDirection(player, link, ride);
            }

            // railTicks rises before speed, hoe wear and sounds, so the first rail step sees
            // railTicks 1.
            ride.railTicks++;
            maybeDamageZiplineHoe(player, ride);

            double speed;
            // A resumed ride reuses its saved speed for exactly one step; after that the normal
            // speed applies.
            if (ride.resumeSpeedPending && ride.currentSpeed > EPSILON) {
                speed = ride.currentSpeed;
                ride.resumeSpeedPending = false;
            } else {
                // With target 0.5 and the default ramp of 7 ticks from 0.35, the first step uses
                // 0.5 × (0.35 + 0.65 × 1/7) ≈ 0.221 blocks per tick.
                double targetSpeed = ride.poweredLift ? ziplinePoweredLiftSpeed() : ziplineCurrentSpeed(ride);
                speed = targetSpeed * ziplineStartSpeedMultiplier(ride.railTicks);
            }
            ride.currentSpeed = speed;

            playZiplineRideSound(player, ride, speed);

            // Speed is in blocks per tick and is turned into progress by the chain length; 0.3
            // blocks per tick on a 12-block chain moves 0.025 progress per tick.
            double deltaProgress = (speed / ride.chainLength) * ride.direction;
            double nextProgress = ride.progress + deltaProgress;

            // Overshooting the target snaps progress onto it, so the ride never passes its target.
            boolean reachedTarget = ride.direction > 0 ? nextProgress >= ride.targetProgress : nextProgress <= ride.targetProgress;
            ride.progress = reachedTarget ? ride.targetProgress : clamp01(nextProgress);

            // Uses the ride's stored endpoints, so moving an anchor block mid-ride does not move
            // the rail.
            Location chainPoint = curvePoint(ride.start, ride.end, ride.progress, ride.distance);

            Location targetPoint = ziplinePlayerTarget(chainPoint, ride);
            // A blocked point ends the ride at once, without an exit boost.
            if (!isZiplineRidePointClear(ride, ride.progress, chainPoint, targetPoint)) {
                player.sendMessage(message("zipline-blocked"));
                finishZipline(player, ride, false);
                continue;
            }

            // Arriving switches to finishing and runs the first finishing step in the same tick.
            if (reachedTarget) {
                beginZiplineFinishing(player, ride, targetPoint);
                tickZiplineFinishing(player, ride);
                continue;
            }

            Vector velocity = ziplineRailVelocity(player, ride, targetPoint, speed);

            // Only apply the velocity if this ride is still the player's active ride.
            if (ziplineRidesByPlayer.get(player.getUniqueId()) == ride) {
                player.setVelocity(velocity);
            }
        }

        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    /**
     * Records where finishing began. The cached release point comes from
     * findSafeZiplineFinishTarget and may be null, in which case the raw target is used. The
     * correction velocity starts from the player's current velocity, capped, so the hand-over does
     * not jerk.
     */
    private void beginZiplineFinishing(Player player, ZiplineRide ride, Location targetPoint) {
        ride.phase = ZiplinePhase.FINISHING;
        ride.progress = ride.targetProgress;
        ride.finishingTicks = 0;
        // This distance later sizes the finishing timeout in ziplineFinishingTimeoutTicks.
        ride.finishingStartDistance = player.getLocation().distance(targetPoint);
        ride.previousFinishingDistance = -1.0D;
        ride.finishingStallTicks = 0;
        ride.cachedFinishingTarget = findSafeZiplineFinishTarget(player, ride, targetPoint);
        ride.finishingCorrectionVelocity = player.getVelocity().clone();
        limitVectorLength(ride.finishingCorrectionVelocity, ziplineFinishMaxCorrectionSpeed());
        ride.finishingTimeoutExtended = false;
    }

    /**
     * Steers the player to the release point with a smoothed, capped velocity. It ends the ride on
     * arrival, on crossing the endpoint plane, on a stall, or through the two-stage timeout. Only
     * the grace timeout far from the target ends the ride without an exit boost.
     */
    private void tickZiplineFinishing(Player player, ZiplineRide ride) {
        // The raw target is recomputed each tick from the ride's fixed endpoints.
        Location chainPoint = curvePoint(ride.start, ride.end, ride.targetProgress, ride.distance);
        Location rawTargetPoint = ziplinePlayerTarget(chainPoint, ride);

        if (rawTargetPoint.getWorld() == null || !Objects.equals(player.getWorld(), rawTargetPoint.getWorld())) {
            finishZipline(player, ride, false);
            return;
        }

        player.setGravity(false);
        player.setFallDistance(0.0F);

        if (plugin.getConfig().getBoolean("zipline-disable-collision", true) && player.isCollidable()) {
            player.setCollidable(false);
        }

        // The cached clear point is preferred; otherwise the raw endpoint is used.
        Location targetPoint = ride.cachedFinishingTarget == null ? rawTargetPoint : ride.cachedFinishingTarget;
        Vector delta = targetPoint.toVector().subtract(player.getLocation().toVector());
        double distance = delta.length();
        // Clamped to 0.08..1.25 blocks, default 0.55.
        double arrivalRadius = Math.max(0.08D, Math.min(1.25D, plugin.getConfig().getDouble("zipline-finish-arrival-radius", 0.55D)));

        if (distance <= arrivalRadius) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        // Catches riders who reach the endpoint plane without getting within the arrival radius.
        if (hasCrossedZiplineFinishPlane(player, ride, targetPoint, distance, arrivalRadius)) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        updateZiplineFinishingStall(player, ride, distance);
        // Clamped to 3..60 ticks, default 12.
        int stallTicks = Math.max(3, Math.min(60, plugin.getConfig().getInt("zipline-finish-stall-ticks", 12)));
        if (ride.finishingStallTicks >= stallTicks) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        ride.finishingTicks++;
        int safetyTimeoutTicks = ziplineFinishingTimeoutTicks(ride);

        // First timeout: a player near the finish area is released. Otherwise the release point is
        // searched again from the raw endpoint, the timeout is marked as extended, the tick count
        // restarts, and the correction velocity is halved.
        if (!ride.finishingTimeoutExtended && ride.finishingTicks >= safetyTimeoutTicks) {
            if (isPlayerNearZiplineFinishArea(distance, arrivalRadius)) {
                stabilizeZiplineFinish(player, ride, targetPoint);
                finishZipline(player, ride, shouldApplyZiplineExitBoost());
                return;
            }

            Location refreshedTarget = findSafeZiplineFinishTarget(player, ride, rawTargetPoint);
            if (refreshedTarget != null) {
                ride.cachedFinishingTarget = refreshedTarget;
                targetPoint = refreshedTarget;
                delta = targetPoint.toVector().subtract(player.getLocation().toVector());
                distance = delta.length();
            }

            ride.finishingTimeoutExtended = true;
            ride.finishingTicks = 0;
            ride.finishingCorrectionVelocity.multiply(0.50D);
        } else if (ride.finishingTimeoutExtended && ride.finishingTicks >= ziplineFinishingGraceTicks()) {
            if (isPlayerNearZiplineFinishArea(distance, arrivalRadius)) {
                stabilizeZiplineFinish(player, ride, targetPoint);
                finishZipline(player, ride, shouldApplyZiplineExitBoost());
                return;
            }

            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, false);
            return;
        }

        double maxCorrectionSpeed = ziplineFinishMaxCorrectionSpeed();
        // After an extension the correction speed cap is halved.
        if (ride.finishingTimeoutExtended) {
            maxCorrectionSpeed *= 0.50D;
        }

        // Minimum speed is clamped to 0.005..the cap, default 0.03; strength is clamped to
        // 0.03..1, default 0.38.
        double minCorrectionSpeed = Math.max(0.005D, Math.min(maxCorrectionSpeed, plugin.getConfig().getDouble("zipline-finish-min-speed", 0.03D)));
        double strength = Math.max(0.03D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-correction-strength", 0.38D)));
        // The desired speed is proportional to distance, bounded by the minimum and the cap, and
        // never more than the distance. At 2 blocks, 2 × 0.38 = 0.76 is capped to 0.45; at 0.06
        // blocks, 0.0228 is raised to 0.03.
        double desiredSpeed = Math.min(distance, Math.max(minCorrectionSpeed, Math.min(maxCorrectionSpeed, distance * strength)));

        // distance is above the arrival radius here (at least 0.08), so the division is safe.
        Vector desiredVelocity = delta.clone().multiply(desiredSpeed / distance);
        double smoothing = Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-velocity-smoothing", 0.25D)));
        // Exponential smoothing toward the desired velocity: with smoothing 0.25, each tick closes
        // 25% of the gap between current and desired velocity, avoiding sudden jerks.
        ride.finishingCorrectionVelocity.add(desiredVelocity.subtract(ride.finishingCorrectionVelocity).multiply(smoothing));
        // The smoothed velocity may never exceed the remaining distance, so one tick cannot carry
        // the player past the target.
        limitVectorLength(ride.finishingCorrectionVelocity, Math.min(maxCorrectionSpeed, distance));
        ride.currentSpeed = ride.finishingCorrectionVelocity.length();

        // Velocity is applied only if this ride is still the player's active ride.
        if (ziplineRidesByPlayer.get(player.getUniqueId()) == ride) {
            player.setVelocity(ride.finishingCorrectionVelocity.clone());
        }
    }

    /**
     * Counts consecutive ticks in which the player is close, nearly still, not moving backward and
     * gaining less than the epsilon in distance. Any other tick resets the count, and the first
     * sample only records the distance.
     */
    private void updateZiplineFinishingStall(Player player, ZiplineRide ride, double distance) {
        // Epsilon clamped to 0.001..0.10, default 0.010; the stall zone is clamped to 0.20..2.0
        // blocks, default 0.80.
        double epsilon = Math.max(0.001D, Math.min(0.10D, plugin.getConfig().getDouble("zipline-finish-stall-epsilon", 0.010D)));
        double maxStallDistance = Math.max(0.20D, Math.min(2.0D, plugin.getConfig().getDouble("zipline-finish-stall-max-distance", 0.80D)));

        Vector velocity = player.getVelocity();
        Vector finishDirection = ziplineFinishTravelDirection(ride);
        // A squared speed of 0.0064 or less means under 0.08 blocks per tick.
        boolean nearlyStill = velocity.lengthSquared() <= 0.0064D;
        // A small backward drift of up to 0.015 blocks per tick along the finish direction still
        // counts as stalled.
        boolean notMovingBackward = velocity.dot(finishDirection) >= -0.015D;

        if (ride.previousFinishingDistance >= 0.0D
                && ride.previousFinishingDistance - distance < epsilon
                && distance <= maxStallDistance
                && nearlyStill
                && notMovingBackward) {
            ride.finishingStallTicks++;
        } else {
            ride.finishingStallTicks = 0;
        }

        ride.previousFinishingDistance = distance;
    }

    /**
     * Signed distance of the player past the target along the travel direction. At -0.03 or more,
     * and within the nearby radius (2.5 × arrival radius clamped to 0.8..2.0, which is 1.375 with
     * the defaults), the player counts as arrived.
     */
    private boolean hasCrossedZiplineFinishPlane(Player player, ZiplineRide ride, Location targetPoint,
            double targetDistance, double arrivalRadius) {
        Vector travelDirection = ziplineFinishTravelDirection(ride);
        double signedDistance = player.getLocation().toVector()
                .subtract(targetPoint.toVector())
                .dot(travelDirection);

        // Complete once the player is at (or just short of) the endpoint plane along the travel
        // direction, as long as they are still close to the endpoint.
        double nearbyRadius = Math.max(0.8, Math.min(2.0, arrivalRadius * 2.5));
        return signedDistance >= -0.03 && targetDistance <= nearbyRadius;
    }

    /**
     * Builds candidate release points behind the endpoint along the travel path, with sideways and
     * vertical variations, keeps only those inside a sphere of the search radius, sorts them by
     * closeness to the endpoint, and returns the first whose body box is clear with extra
     * clearance, or null when none is.
     */
    private Location findSafeZiplineFinishTarget(Player player, ZiplineRide ride, Location rawEndpoint) {
        if (rawEndpoint == null || rawEndpoint.getWorld() == null) return null;
        double maxRadius = ziplineFinishTargetSearchDistance();
        // Extra clearance clamped to 0..0.5, default 0.15, added to the player's box.
        double clearance = Math.max(0.0, Math.min(0.5, plugin.getConfig().getDouble("zipline-finish-release-clearance", 0.15)));
        Vector travelDirection = ziplineFinishTravelDirection(ride);
        // Candidates step back against the travel direction, onto the part of the chain already
        // ridden.
        Vector retreatDirection = travelDirection.clone().multiply(-1.0);
        // Horizontal perpendicular of the travel direction. A vertical travel direction has none
        // and uses +X.
        Vector lateralDirection = new Vector(-travelDirection.getZ(), 0.0, travelDirection.getX());
        if (lateralDirection.lengthSquared() <= EPSILON) {
            lateralDirection = new Vector(1.0, 0.0, 0.0);
        } else {
            lateralDirection.normalize();
        }

        List<Location> candidates = new ArrayList<>();
        // Clamped to 0.05..0.5. With the default 2.5-block radius and 0.10 step there are up to 26
        // retreat steps × 5 lateral × 4 vertical = 520 candidates before the sphere filter.
        double step = Math.max(0.05, Math.min(0.5, plugin.getConfig().getDouble("zipline-finish-target-search-step", 0.10)));
        double[] lateralOffsets = {0.0, 0.25, -0.25, 0.50, -0.50};
        double[] verticalOffsets = {0.0, 0.25, 0.50, -0.15};
        // The EPSILON slack lets floating-point accumulation of step still reach maxRadius itself.
        for (double retreat = 0.0; retreat <= maxRadius + EPSILON; retreat += step) {
            for (double lateral : lateralOffsets) {
                for (double vertical : verticalOffsets) {
                    Vector offset = retreatDirection.clone().multiply(retreat)
                            .add(lateralDirection.clone().multiply(lateral))
                            .add(new Vector(0.0, vertical, 0.0));
                    // Drops corner combinations outside the search sphere.
                    if (offset.lengthSquared() > maxRadius * maxRadius + EPSILON) continue;
                    candidates.add(rawEndpoint.clone().add(offset));
                }
            }
        }
        // Sorted by squared distance to the raw endpoint, so the closest clear point wins.
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.distanceSquared(rawEndpoint)));
        for (Location candidate : candidates) {
            if (isZiplineFinishCandidateSafe(player, candidate, clearance)) return candidate;
        }
        return null;
    }

    /**
     * Curve tangent at the target, signed by ride direction, so it points the way the rider is
     * moving; falls back to the chord and then to +Z.
     */
    private Vector ziplineFinishTravelDirection(ZiplineRide ride) {
        Vector direction = curveTangent(ride.start, ride.end, ride.targetProgress, ride.distance);
        if (direction.lengthSquared() <= EPSILON) {
            direction = ride.end.toVector().subtract(ride.start.toVector());
        }
        if (direction.lengthSquared() <= EPSILON) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        return direction.normalize().multiply(ride.direction);
    }

    /**
     * A zero-clearance check, used to test where a resuming player stands.
     */
    private boolean isZiplineFinishCandidateSafe(Player player, Location candidate) {
        return isZiplineFinishCandidateSafe(player, candidate, 0.0);
    }

    /**
     * Requires the same world as the player and a point inside the world border, then checks an
     * upright box sized from the player's current bounding box. A standing player 0.6 wide and 1.8
     * tall with 0.15 clearance gives radius 0.45 and height 1.95.
     */
    private boolean isZiplineFinishCandidateSafe(Player player, Location candidate, double clearance) {
        if (candidate == null || candidate.getWorld() == null || !Objects.equals(player.getWorld(), candidate.getWorld())) return false;
        if (!candidate.getWorld().getWorldBorder().isInside(candidate)) return false;
        BoundingBox playerBox = player.getBoundingBox();
        double radius = Math.max(0.2, Math.min(1.2, Math.max(playerBox.getWidthX(), playerBox.getWidthZ()) * 0.5 + clearance));
        double height = Math.max(0.9, Math.min(2.8, playerBox.getHeight() + clearance));
        return isZiplinePlayerBoundingBoxClear(candidate, radius, height);
    }

    /**
     * Checks every block the body box touches. Air, passable and ignored foliage blocks are
     * skipped, and any other block whose collision box overlaps the body fails the check, as does
     * an exception.
     */
    private boolean isZiplinePlayerBoundingBoxClear(Location feetLocation, double radius, double height) {
        World world = feetLocation.getWorld();
        if (world == null) return false;
        // The box starts 0.01 above the feet, so the floor block under the feet does not count as
        // overlapping.
        BoundingBox body = new BoundingBox(
                feetLocation.getX() - radius,
                feetLocation.getY() + 0.01,
                feetLocation.getZ() - radius,
                feetLocation.getX() + radius,
                feetLocation.getY() + height,
                feetLocation.getZ() + radius);
        int minX = (int) Math.floor(body.getMinX());
        // Subtracting EPSILON keeps a box edge that lies exactly on a block boundary from pulling
        // in the next block.
        int maxX = (int) Math.floor(body.getMaxX() - EPSILON);
        // The vertical block range is clamped to the world's build limits.
        int minY = Math.max(world.getMinHeight(), (int) Math.floor(body.getMinY()));
        int maxY = Math.min(world.getMaxHeight() - 1, (int) Math.floor(body.getMaxY() - EPSILON));
        int minZ = (int) Math.floor(body.getMinZ());
        int maxZ = (int) Math.floor(body.getMaxZ() - EPSILON);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type.isAir() || block.isPassable() || isZiplineIgnoredSoftBlock(type)) continue;
                    try {
                        BoundingBox collision = block.getBoundingBox();
                        if (collision != null && !isEmptyBoundingBox(collision) && collision.overlaps(body)) return false;
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Near means within the larger of the stall zone and 1.5 × arrival radius; with the defaults,
     * max(0.80, 0.825) = 0.825 blocks.
     */
    private boolean isPlayerNearZiplineFinishArea(double distance, double arrivalRadius) {
        double stallMaxDistance = Math.max(0.2, Math.min(2.0, plugin.getConfig().getDouble("zipline-finish-stall-max-distance", 0.80)));
        return distance <= Math.max(stallMaxDistance, arrivalRadius * 1.5);
    }

    /**
     * Clamped to 0.5..6 blocks, default 2.5.
     */
    private double ziplineFinishTargetSearchDistance() {
        return Math.max(0.5, Math.min(6.0, plugin.getConfig().getDouble("zipline-finish-target-search-distance", 2.50)));
    }

    /**
     * Clamped to 0.05..1.50 blocks per tick, default 0.45.
     */
    private double ziplineFinishMaxCorrectionSpeed() {
        return Math.max(0.05, Math.min(1.50, plugin.getConfig().getDouble("zipline-finish-max-correction-speed", 0.45)));
    }

    /**
     * Clamped to 20..400 ticks, default 100.
     */
    private int ziplineFinishingGraceTicks() {
        return Math.max(20, Math.min(400, plugin.getConfig().getInt("zipline-finish-timeout-grace-ticks", 100)));
    }

    /**
     * Scales the vector in place down to the maximum length; a vector of near-zero length is left
     * unchanged.
     */
    private void limitVectorLength(Vector vector, double maximumLength) {
        double length = vector.length();
        if (length > maximumLength && length > EPSILON) {
            vector.multiply(maximumLength / length);
        }
    }

    /**
     * Allows enough time for long approaches: ticks = ceil(startDistance / (cap × 0.25)) + 100, at
     * least the configured value and at most 7200. With the default cap of 0.45, a 3-block start
     * gives 127 and the configured 600 applies; a 100-block start gives 889 + 100 = 989.
     */
    private int ziplineFinishingTimeoutTicks(ZiplineRide ride) {
        int configured = Math.max(100, Math.min(7200, plugin.getConfig().getInt("zipline-finish-timeout-ticks", 600)));
        double maxCorrectionSpeed = ziplineFinishMaxCorrectionSpeed();
        int distanceAllowance = (int) Math.ceil(ride.finishingStartDistance / Math.max(0.02, maxCorrectionSpeed * 0.25)) + 100;
        return Math.min(7200, Math.max(configured, distanceAllowance));
    }

    /**
     * Optionally wears the held hoe while riding: only in survival and adventure by default,
     * optionally only on powered lifts, and at most once every interval of rail ticks with a
     * configurable chance.
     */
    private void maybeDamageZiplineHoe(Player player, ZiplineRide ride) {
        if (player == null || ride == null) return;
        if (!plugin.getConfig().getBoolean("zipline-hoe-durability-enabled", true)) return;
        if (plugin.getConfig().getBoolean("zipline-hoe-durability-only-survival", true)
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) return;
        if (plugin.getConfig().getBoolean("zipline-hoe-durability-powered-only", false) && !ride.poweredLift) return;

        int intervalTicks = Math.max(1, Math.min(200, plugin.getConfig().getInt("zipline-hoe-durability-interval-ticks", 20)));
        // With an interval of 20, wear can happen at rail ticks 20, 40, 60 and so on.
        if (ride.railTicks <= 0 || ride.railTicks % intervalTicks != 0) return;

        double chance = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("zipline-hoe-durability-chance", 0.25)));
        // Chance clamped to 0..1, default 0.25; a chance of 0 disables wear.
        if (chance <= 0.0 || ThreadLocalRandom.current().nextDouble() >= chance) return;

        // Only a hoe in the main hand is worn.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isHoeItem(item)) return;

        // Damage per wear event is clamped to 1..32.
        int damage = Math.max(1, Math.min(32, plugin.getConfig().getInt("zipline-hoe-durability-damage", 1)));
        damageZiplineHoe(player, item, damage);
    }

    /**
     * Applies damage point by point. With Unbreaking, each point lands only with chance 1 / (level
     * + 1), so level 3 lets a point through one time in four. Damage reaching the maximum breaks
     * one item from the stack and plays the break sound instead of storing the damage.
     */
    private void damageZiplineHoe(Player player, ItemStack item, int requestedDamage) {
        // Items with no durability, or whose meta is not Damageable, are left alone.
        if (item == null || item.getType().getMaxDurability() <= 0) return;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return;

        int appliedDamage = 0;
        boolean respectUnbreaking = plugin.getConfig().getBoolean("zipline-hoe-durability-respect-unbreaking", true);
        int unbreakingLevel = respectUnbreaking ? unbreakingLevel(meta) : 0;
        for (int i = 0; i < requestedDamage; i++) {
            if (unbreakingLevel > 0 && ThreadLocalRandom.current().nextInt(unbreakingLevel + 1) != 0) continue;
            appliedDamage++;
        }
        if (appliedDamage <= 0) return;

        int maxDurability = item.getType().getMaxDurability();
        int newDamage = damageable.getDamage() + appliedDamage;
        if (newDamage >= maxDurability) {
            // A single item empties the hand; a larger stack just loses one item.
            if (item.getAmount() <= 1) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            } else {
                item.setAmount(item.getAmount() - 1);
            }
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.8f, 1.0f);
            return;
        }

        // The meta is edited and then written back, since the change only takes effect once
        // setItemMeta is called.
        damageable.setDamage(newDamage);
        item.setItemMeta(meta);
    }

    /**
     * Finds the Unbreaking level by the enchantment key's path, accepting both "unbreaking" and
     * "durability", and keeps the highest level found.
     */
    private int unbreakingLevel(ItemMeta meta) {
        if (meta == null) return 0;
        int bestLevel = 0;
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            String key = entry.getKey().getKey().getKey();
            if ("unbreaking".equals(key) || "durability".equals(key)) {
                bestLevel = Math.max(bestLevel, entry.getValue());
            }
        }
        return bestLevel;
    }

    /**
     * The sound name comes from config with a fallback; pitch is clamped to 0.5..2 and volume to
     * 0..4.
     */
    private void playZiplineAttachSound(Player player) {
        if (!plugin.getConfig().getBoolean("zipline-sounds-enabled", true)) return;
        Sound sound = configuredZiplineSound("zipline-chain-place-sound", "BLOCK_CHAIN_PLACE");
        if (sound == null) return;
        float volume = (float) Math.max(0.0, Math.min(4.0, plugin.getConfig().getDouble("zipline-attach-sound-volume", 0.55)));
        float pitch = (float) Math.max(0.5, Math.min(2.0, plugin.getConfig().getDouble("zipline-attach-sound-pitch", 0.95)));
        player.getWorld().playSound(player.getLocation(), sound, SoundCategory.PLAYERS, volume, pitch);
    }

    /**
     * Plays a chain sound every interval of rail ticks, using the place sound on every Nth beat
     * (default every 4th) and the step sound otherwise. Pitch rises with speed relative to the max
     * speed, plus a small sine wobble of ±0.04. At half the max speed, with defaults the pitch is
     * 0.82 + 0.36 × 0.5 = 1.00 before the wobble.
     */
    private void playZiplineRideSound(Player player, ZiplineRide ride, double speed) {
        if (!plugin.getConfig().getBoolean("zipline-sounds-enabled", true)) return;
        int intervalTicks = Math.max(1, Math.min(40, plugin.getConfig().getInt("zipline-sound-interval-ticks", 4)));
        if (ride.railTicks <= 0 || ride.railTicks % intervalTicks != 0) return;

        int beat = ride.railTicks / intervalTicks;
        boolean usePlaceClank = beat % Math.max(1, Math.min(12, plugin.getConfig().getInt("zipline-place-clank-every", 4))) == 0;
        Sound sound = configuredZiplineSound(
                usePlaceClank ? "zipline-chain-place-sound" : "zipline-chain-step-sound",
                usePlaceClank ? "BLOCK_CHAIN_PLACE" : "BLOCK_CHAIN_STEP");
        if (sound == null) return;

        double minPitch = Math.max(0.5, Math.min(2.0, plugin.getConfig().getDouble("zipline-sound-pitch-min", 0.82)));
        double maxPitch = Math.max(minPitch, Math.min(2.0, plugin.getConfig().getDouble("zipline-sound-pitch-max", 1.18)));
        double maxSpeed = Math.max(0.05, Math.min(2.5, plugin.getConfig().getDouble("zipline-max-speed-blocks-per-tick", 0.72)));
        double speedFactor = clamp01(speed / maxSpeed);
        double wave = (Math.sin(ride.railTicks * 0.65) + 1.0) * 0.5;
        float pitch = (float) Math.max(0.5, Math.min(2.0, minPitch + (maxPitch - minPitch) * speedFactor + (wave - 0.5) * 0.08));
        float volume = (float) Math.max(0.0, Math.min(4.0, plugin.getConfig().getDouble("zipline-sound-volume", 0.38)));

        player.getWorld().playSound(player.getLocation(), sound, SoundCategory.PLAYERS, volume, pitch);
    }

    /**
     * An unparseable configured name falls back to the default name.
     */
    private Sound configuredZiplineSound(String key, String defaultName) {
        Sound configured = parseZiplineSound(plugin.getConfig().getString(key, defaultName));
        if (configured != null) return configured;
        return parseZiplineSound(defaultName);
    }

    /**
     * Accepts namespaced and dotted names; "minecraft:block.chain.place" becomes
     * BLOCK_CHAIN_PLACE. Unknown names return null.
     */
    private Sound parseZiplineSound(String name) {
        if (name == null) return null;
        String normalized = name.trim();
        if (normalized.isEmpty()) return null;
        int namespaceSeparator = normalized.indexOf(':');
        // The namespace is stripped only when something follows the colon.
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < normalized.length()) {
            normalized = normalized.substring(namespaceSeparator + 1);
        }
        normalized = normalized.toUpperCase(Locale.ROOT)
                .replace('.', '_')
                .replace('-', '_');
        try {
            return Sound.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Attach height above the feet. The default is eye height minus 0.12, clamped to 1.1..1.8; a
     * standing eye height of 1.62 gives 1.5. A configured value of about zero is replaced by the
     * default when attach-at-head is on, and the final value is clamped to 0..2.4.
     */
    private double ziplinePlayerYOffset(Player player) {
        double defaultOffset = Math.max(1.1, Math.min(1.8, player.getEyeHeight() - 0.12));
        double configuredOffset = plugin.getConfig().getDouble("zipline-player-y-offset", defaultOffset);

        if (plugin.getConfig().getBoolean("zipline-attach-at-head", true) && configuredOffset <= EPSILON) {
            configuredOffset = defaultOffset;
        }

        return Math.max(0.0, Math.min(2.4, configuredOffset));
    }

    /**
     * Right-head mode ignores where the player stands relative to the chain and uses a fixed
     * offset from their facing.
     */
    private Vector ziplineInitialSideOffset(Player player, Location start, Location end, double progress, double distance, double yOffset) {
        if (plugin.getConfig().getBoolean("zipline-right-head-attach-enabled", true)) {
            return ziplineRightHeadOffset(player);
        }
        return ziplineSideOffset(player, start, end, progress, distance, yOffset);
    }

    /**
     * Offset from the chain point to the feet, built from the player's horizontal facing at ride
     * start. The vectors are negated because they move the feet away from the chain: with the
     * defaults the chain ends up 0.36 to the player's right, 0.10 behind the head and 0.10 above
     * the attach height.
     */
    private Vector ziplineRightHeadOffset(Player player) {
        double rightOffset = Math.max(-0.90, Math.min(0.90, plugin.getConfig().getDouble("zipline-head-right-offset", 0.36)));
        double forwardOffset = Math.max(-0.90, Math.min(0.90, plugin.getConfig().getDouble("zipline-head-forward-offset", -0.10)));
        double upOffset = Math.max(-0.50, Math.min(0.50, plugin.getConfig().getDouble("zipline-head-up-offset", 0.10)));

        // Offsets that are all near zero give no offset at all.
        if (Math.abs(rightOffset) <= EPSILON && Math.abs(forwardOffset) <= EPSILON && Math.abs(upOffset) <= EPSILON) {
            return new Vector(0.0, 0.0, 0.0);
        }

        Vector forward = player.getLocation().getDirection();
        forward.setY(0.0);
        if (forward.lengthSquared() <= EPSILON) {
            forward = new Vector(0.0, 0.0, 1.0);
        } else {
            forward.normalize();
        }

        // Horizontal right-hand direction: for a player facing +Z this is -X.
        Vector right = new Vector(-forward.getZ(), 0.0, forward.getX());
        if (right.lengthSquared() > EPSILON) right.normalize();

        return right.multiply(-rightOffset)
                .add(forward.multiply(-forwardOffset))
                .add(new Vector(0.0, -upOffset, 0.0));
    }

    /**
     * Keeps how far the player stood to the side of the chain when clicking. The offset is made
     * horizontal, stripped of the part along the chain, and capped at zipline-max-side-offset
     * (0..1.5, default 0.45).
     */
    private Vector ziplineSideOffset(Player player, Location start, Location end, double progress, double distance, double yOffset) {
        if (!plugin.getConfig().getBoolean("zipline-preserve-side-offset", true)) {
            return new Vector(0.0, 0.0, 0.0);
        }

        Location chainPoint = curvePoint(start, end, progress, distance);
        Vector attachPoint = player.getLocation().toVector().add(new Vector(0.0, yOffset, 0.0));
        Vector offset = attachPoint.subtract(chainPoint.toVector());
        offset.setY(0.0);

        // Keep only the horizontal component perpendicular to the chain.
        Vector horizontalTangent = curveTangent(start, end, progress, distance);
        horizontalTangent.setY(0.0);
        if (horizontalTangent.lengthSquared() > EPSILON) {
            horizontalTangent.normalize();
            double along = offset.dot(horizontalTangent);
            offset.subtract(horizontalTangent.multiply(along));
        }

        double maxSideOffset = Math.max(0.0, Math.min(1.5, plugin.getConfig().getDouble("zipline-max-side-offset", 0.45)));
        double length = offset.length();
        if (length > maxSideOffset && length > EPSILON) {
            offset.multiply(maxSideOffset / length);
        }

        return offset;
    }

    /**
     * Uses the offset as blended for the current tick.
     */
    private Location ziplinePlayerTarget(Location chainPoint, ZiplineRide ride) {
        return chainPoint.clone().add(ziplineEffectiveSideOffset(ride)).subtract(0.0, ride.yOffset, 0.0);
    }

    /**
     * Right-head mode always applies the full stored offset. Otherwise the offset is zero during
     * the pull and the first centre ticks, then fades in linearly; with centre 10 and blend 8,
     * rail tick 14 applies (14 - 10) / 8 = half.
     */
    private Vector ziplineEffectiveSideOffset(ZiplineRide ride) {
        if (ride == null || ride.sideOffset.lengthSquared() <= EPSILON) return new Vector(0.0, 0.0, 0.0);
        if (plugin.getConfig().getBoolean("zipline-right-head-attach-enabled", true)) return ride.sideOffset.clone();

        int centerTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-start-center-ticks", 10)));
        int blendTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-side-offset-blend-ticks", 8)));

        if (ride.pullingToStart || ride.railTicks <= centerTicks) {
            return new Vector(0.0, 0.0, 0.0);
        }

        if (blendTicks <= 0) return ride.sideOffset.clone();
        double blend = clamp01((double) (ride.railTicks - centerTicks) / blendTicks);
        return ride.sideOffset.clone().multiply(blend);
    }

    /**
     * Speed grows with the downhill slope: min + (max - min) × slope^power, then mixed with the
     * base speed by the base influence. With the defaults a slope factor of 0.5 gives 0.08 + 0.64
     * × 0.5 = 0.40 blocks per tick. With slope speed off, the base speed is used as it is.
     */
    private double ziplineCurrentSpeed(ZiplineRide ride) {
        double baseSpeed = Math.max(0.05, Math.min(2.0, plugin.getConfig().getDouble("zipline-speed-blocks-per-tick", 0.34)));
        if (!plugin.getConfig().getBoolean("zipline-slope-speed-enabled", true)) return baseSpeed;

        double minSpeed = Math.max(0.03, Math.min(2.0, plugin.getConfig().getDouble("zipline-min-speed-blocks-per-tick", 0.08)));
        double maxSpeed = Math.max(minSpeed, Math.min(2.5, plugin.getConfig().getDouble("zipline-max-speed-blocks-per-tick", 0.72)));
        double slopePower = Math.max(0.35, Math.min(3.0, plugin.getConfig().getDouble("zipline-slope-speed-power", 1.0)));
        double baseInfluence = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("zipline-base-speed-influence", 0.0)));

        double downhillSlope = ziplineDownhillSlopeFactor(ride);
        double slopeSpeed = minSpeed + (maxSpeed - minSpeed) * Math.pow(downhillSlope, slopePower);
        double mixedSpeed = slopeSpeed * (1.0 - baseInfluence) + baseSpeed * baseInfluence;
        return Math.max(minSpeed, Math.min(maxSpeed, mixedSpeed));
    }

    /**
     * Measures the slope over a short step ahead, clamped to 0.005..0.25 progress (default 0.045).
     * The descent angle, relative to the max angle and multiplied by the sensitivity, gives a
     * factor in 0..1. A drop of 0.1 over 1 horizontal block is about 5.7°, so 5.7 / 55 × 2.4 ≈
     * 0.25; a drop of 0.5 over 1 block reaches 1.
     */
    private double ziplineDownhillSlopeFactor(ZiplineRide ride) {
        double sampleProgress = Math.max(0.005, Math.min(0.25, plugin.getConfig().getDouble("zipline-slope-sample-progress", 0.045)));
        double nextProgress = clamp01(ride.progress + sampleProgress * ride.direction);
        // At the very end, where the step ahead is clamped to nothing, the sample is taken on the
        // other side.
        if (Math.abs(nextProgress - ride.progress) <= EPSILON) {
            nextProgress = clamp01(ride.progress - sampleProgress * ride.direction);
        }

        Location current = curvePoint(ride.start, ride.end, ride.progress, ride.distance);
        Location next = curvePoint(ride.start, ride.end, nextProgress, ride.distance);
        Vector travel = next.toVector().subtract(current.toVector());
        // For a near-zero step the tangent's downward part is used instead.
        if (travel.lengthSquared() <= EPSILON) {
            Vector tangent = curveTangent(ride.start, ride.end, ride.progress, ride.distance);
            if (tangent.lengthSquared() <= EPSILON) return 0.0;
            tangent.normalize().multiply(ride.direction);
            return clamp01(-tangent.getY());
        }

        double downhillDrop = -travel.getY();
        // Level or uphill travel gives a slope factor of 0, so the speed falls to the minimum.
        if (downhillDrop <= EPSILON) return 0.0;

        // A horizontal floor of 0.01 keeps a vertical drop from dividing by zero.
        double horizontalDistance = Math.sqrt(travel.getX() * travel.getX() + travel.getZ() * travel.getZ());
        double angle = Math.atan2(downhillDrop, Math.max(0.01, horizontalDistance));
        double maxAngle = Math.toRadians(Math.max(5.0, Math.min(89.0, plugin.getConfig().getDouble("zipline-slope-max-angle-degrees", 55.0))));
        double sensitivity = Math.max(0.1, Math.min(10.0, plugin.getConfig().getDouble("zipline-slope-sensitivity", 2.4)));
        return clamp01((angle / maxAngle) * sensitivity);
    }

    /**
     * Pulls the player toward the chain point and returns true once the pull is over. It is over
     * when the player is within the start distance or the tick limit is reached; then the ride
     * enters its moving phase and the start is stabilised. Reconnect pulls are handed to their own
     * routine.
     */
    private boolean tickZiplinePull(Player player, ZiplineRide ride) {
        if (ride.reconnectAttaching) {
            return tickZiplineReconnectPull(player, ride);
        }

        // If pull-to-click is turned off mid-pull, the ride switches to moving at once, without a
        // snap.
        if (!plugin.getConfig().getBoolean("zipline-pull-to-click-enabled", true)) {
            ride.pullingToStart = false;
            ride.phase = ride.poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            return true;
        }

        Location chainPoint = curvePoint(ride.start, ride.end, ride.progress, ride.distance);
        Location target = ziplinePlayerTarget(chainPoint, ride);
        Vector delta = target.toVector().subtract(player.getLocation().toVector());
        double distance = delta.length();
        // Start distance clamped to 0.05..1.20 blocks, default 0.38; the tick limit is clamped to
        // 1..80, default 20.
        double startDistance = Math.max(0.05D, Math.min(1.20D, plugin.getConfig().getDouble("zipline-pull-start-distance", 0.38D)));
        int maxTicks = Math.max(1, Math.min(80, plugin.getConfig().getInt("zipline-pull-max-ticks", 20)));
        if (distance <= startDistance || ride.pullTicks >= maxTicks) {
            ride.pullingToStart = false;
            ride.phase = ride.poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            stabilizeZiplineStart(player, ride, target);
            return true;
        }

        ride.pullTicks++;
        double pullSpeed = Math.max(0.05D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-pull-speed-blocks-per-tick", 0.92D)));
        double maxVelocity = Math.max(0.05D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-pull-max-velocity", 1.15D)));
        double strength = Math.max(0.05D, Math.min(1.00D, plugin.getConfig().getDouble("zipline-pull-strength", 0.78D)));
        // Velocity is proportional to the gap and capped at the smaller of pull speed and max
        // velocity; a 2-block gap × 0.78 = 1.56 is capped to 0.92.
        Vector velocity = delta.multiply(strength);
        double velocityLength = velocity.length();
        double allowedLength = Math.min(pullSpeed, maxVelocity);
        // The EPSILON guard keeps the rescale from dividing by a near-zero length.
        if (velocityLength > allowedLength && velocityLength > EPSILON) {
            velocity.multiply(allowedLength / velocityLength);
        }
        ride.currentSpeed = velocity.length();
        player.setVelocity(velocity);
        return false;
    }

    /**
     * Resets railTicks and stops the player. If snapping is enabled and the player is within the
     * snap distance (0..3, default 1.25), it teleports them onto the target with their own yaw and
     * pitch. The teleport goes through teleportInternally, so it does not end the ride.
     */
    private void stabilizeZiplineStart(Player player, ZiplineRide ride, Location target) {
        ride.railTicks = 0;
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        if (!plugin.getConfig().getBoolean("zipline-start-snap-enabled", true)) {
            return;
        }
        Location current = player.getLocation();
        if (!Objects.equals(current.getWorld(), target.getWorld())) {
            return;
        }
        double maxSnapDistance = Math.max(0.0D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-start-snap-max-distance", 1.25D)));
        if (current.distanceSquared(target) > maxSnapDistance * maxSnapDistance) {
            return;
        }
        Location snap = target.clone();
        snap.setYaw(current.getYaw());
        snap.setPitch(current.getPitch());
        teleportInternally(player, snap);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
    }

    /**
     * Pull used after a resume. It completes at the start distance or after 8 stalled ticks, ends
     * the ride after 4 × the pull tick limit (80 ticks by default), and otherwise eases the
     * current velocity toward the desired one instead of replacing it.
     */
    private boolean tickZiplineReconnectPull(Player player, ZiplineRide ride) {
        Location chainPoint = curvePoint(ride.start, ride.end, ride.progress, ride.distance);
        Location target = ziplinePlayerTarget(chainPoint, ride);
        Vector delta = target.toVector().subtract(player.getLocation().toVector());
        double distance = delta.length();
        double startDistance = Math.max(0.05D, Math.min(1.20D, plugin.getConfig().getDouble("zipline-pull-start-distance", 0.38D)));
        int maxTicks = Math.max(1, Math.min(80, plugin.getConfig().getInt("zipline-pull-max-ticks", 20)));
        if (distance <= startDistance) {
            ride.pullingToStart = false;
            completeZiplineReconnectAttaching(player, ride);
            return true;
        }

        double pullEpsilon = Math.max(0.001D, Math.min(0.10D, plugin.getConfig().getDouble("zipline-finish-stall-epsilon", 0.010D)));
        // The stall zone is three times the start distance, kept within start distance..1; with
        // the default 0.38, 1.14 becomes 1.0.
        double pullStallDistance = Math.max(startDistance, Math.min(1.0D, startDistance * 3.0D));
        // Stalled means little progress since the last tick, inside the zone, and a speed of 0.08
        // blocks per tick or less.
        boolean pullStalled = ride.previousPullDistance >= 0.0D
                && ride.previousPullDistance - distance < pullEpsilon
                && distance <= pullStallDistance
                && player.getVelocity().lengthSquared() <= 0.0064D;
        ride.pullStallTicks = pullStalled ? ride.pullStallTicks + 1 : 0;
        ride.previousPullDistance = distance;
        if (ride.pullStallTicks >= 8) {
            ride.pullingToStart = false;
            completeZiplineReconnectAttaching(player, ride);
            return true;
        }

        // A reconnect pull that never arrives ends the ride without an exit boost.
        if (ride.pullTicks >= maxTicks * 4) {
            finishZipline(player, ride, false);
            return false;
        }

        ride.pullTicks++;
        double pullSpeed = Math.max(0.05D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-pull-speed-blocks-per-tick", 0.92D)));
        double maxVelocity = Math.max(0.05D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-pull-max-velocity", 1.15D)));
        double strength = Math.max(0.05D, Math.min(1.00D, plugin.getConfig().getDouble("zipline-pull-strength", 0.78D)));
        Vector desiredVelocity = delta.multiply(strength);
        double velocityLength = desiredVelocity.length();
        double allowedLength = Math.min(pullSpeed, maxVelocity);
        if (velocityLength > allowedLength && velocityLength > EPSILON) {
            desiredVelocity.multiply(allowedLength / velocityLength);
        }
        double smoothing = Math.max(0.10D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-velocity-smoothing", 0.25D)));
        // Moves the current velocity by the smoothing fraction toward the desired one; with 0.25,
        // a quarter of the gap is closed each tick.
        Vector velocity = player.getVelocity().clone().add(desiredVelocity.subtract(player.getVelocity()).multiply(smoothing));
        // Capped at the remaining distance, so the player cannot shoot past the point.
        limitVectorLength(velocity, Math.min(allowedLength, distance));
        ride.currentSpeed = velocity.length();
        player.setVelocity(velocity);
        return false;
    }

    /**
     * Switches to the stored follow-up phase with railTicks at 0. A follow-up of FINISHING needs
     * fresh finishing state, so it is started from the target here.
     */
    private void completeZiplineReconnectAttaching(Player player, ZiplineRide ride) {
        ride.railTicks = 0;
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        ride.phase = ride.phaseAfterAttaching;
        ride.reconnectAttaching = false;
        if (ride.phase == ZiplinePhase.FINISHING) {
            Location chainPoint = curvePoint(ride.start, ride.end, ride.targetProgress, ride.distance);
            beginZiplineFinishing(player, ride, ziplinePlayerTarget(chainPoint, ride));
        }
    }

    /**
     * Linear ramp from the minimum multiplier to 1 over the ramp ticks; with 7 ticks and minimum
     * 0.35, tick 3 gives 0.35 + 0.65 × 3/7 ≈ 0.63. A ramp of 0 disables it.
     */
    private double ziplineStartSpeedMultiplier(int railTicks) {
        int rampTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-speed-ramp-ticks", 7)));
        if (rampTicks <= 0) {
            return 1.0D;
        }
        double minMultiplier = Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-start-speed-ramp-min", 0.35D)));
        double progress = clamp01((double) Math.max(0, railTicks) / rampTicks);
        return minMultiplier + ((1.0D - minMultiplier) * progress);
    }

    /**
     * During the first stabilize ticks, course correction is scaled from the minimum multiplier up
     * to 1; afterwards it is 1.
     */
    private double ziplineStartCorrectionMultiplier(int railTicks) {
        int stabilizeTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-stabilize-ticks", 8)));
        if (stabilizeTicks <= 0 || railTicks > stabilizeTicks) {
            return 1.0D;
        }
        double minMultiplier = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-start-correction-multiplier", 0.25D)));
        double progress = clamp01((double) Math.max(0, railTicks) / stabilizeTicks);
        return minMultiplier + ((1.0D - minMultiplier) * progress);
    }

    /**
     * Velocity along the curve tangent at the ride's speed, plus a capped pull back toward the
     * target when the player is further away than the deadzone. The total is capped by the max
     * velocity, which is tighter during the start window.
     */
    private Vector ziplineRailVelocity(Player player, ZiplineRide ride, Location target, double baseSpeed) {
        Vector tangent = curveTangent(ride.start, ride.end, ride.progress, ride.distance);
        if (tangent.lengthSquared() <= EPSILON) {
            tangent = ride.end.toVector().subtract(ride.start.toVector());
        }
        if (tangent.lengthSquared() <= EPSILON) {
            tangent = new Vector(0.0D, -1.0D, 0.0D);
        }
        // The tangent is signed by direction so the velocity points the way the ride moves.
        tangent.normalize().multiply(ride.direction);
        Vector velocity = tangent.clone().multiply(baseSpeed);

        Vector delta = target.toVector().subtract(player.getLocation().toVector());
        // Correction strength clamped to 0..0.60, the correction cap to 0.02..0.80 and the
        // deadzone to 0..0.25.
        double correctionStrength = Math.max(0.0D, Math.min(0.60D, plugin.getConfig().getDouble("zipline-correction-strength", 0.16D)));
        double maxCorrection = Math.max(0.02D, Math.min(0.80D, plugin.getConfig().getDouble("zipline-max-correction-velocity", 0.22D)));
        double deadzone = Math.max(0.0D, Math.min(0.25D, plugin.getConfig().getDouble("zipline-correction-deadzone", 0.04D)));
        double startCorrectionMultiplier = ziplineStartCorrectionMultiplier(ride.railTicks);
        correctionStrength *= startCorrectionMultiplier;
        maxCorrection *= startCorrectionMultiplier;
        // Inside the deadzone, which is compared squared, no correction is added.
        if (delta.lengthSquared() > deadzone * deadzone) {
            Vector correction = delta.multiply(correctionStrength);
            double correctionLength = correction.length();
            if (correctionLength > maxCorrection && correctionLength > EPSILON) {
                correction.multiply(maxCorrection / correctionLength);
            }
            velocity.add(correction);
        }

        // Default caps are 0.85 for rides and 0.70 for powered lifts, never below the speed plus
        // 0.10, so the correction always has some room.
        double maxVelocity = Math.max(baseSpeed + 0.10D, Math.min(3.0D, plugin.getConfig().getDouble(ride.poweredLift ? "zipline-powered-lift-max-velocity" : "zipline-max-velocity", ride.poweredLift ? 0.70D : 0.85D)));
        int stabilizeTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-stabilize-ticks", 8)));
        // During the stabilize window the cap drops to zipline-start-max-velocity (default 0.55).
        if (stabilizeTicks > 0 && ride.railTicks <= stabilizeTicks) {
            double startMaxVelocity = Math.max(0.05D, Math.min(maxVelocity, plugin.getConfig().getDouble("zipline-start-max-velocity", 0.55D)));
            maxVelocity = Math.min(maxVelocity, startMaxVelocity);
        }
        double length = velocity.length();
        if (length > maxVelocity && length > EPSILON) {
            velocity.multiply(maxVelocity / length);
        }
        return velocity;
    }

    /**
     * Stops the player and clears the correction velocity before the ride ends.
     */
    private void stabilizeZiplineFinish(Player player, ZiplineRide ride, Location target) {
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        ride.finishingCorrectionVelocity.zero();
    }

    /**
     * Off by default; when on, finishing rides leave with a push along the chain.
     */
    private boolean shouldApplyZiplineExitBoost() {
        return plugin.getConfig().getBoolean("zipline-exit-boost-enabled", false);
    }

    /**
     * Ends every ride and removes their saved sessions. Players who cannot be found are not
     * touched, but their rides are still removed.
     */
    private void finishAllZiplines(boolean applyExitBoost) {
        boolean sessionsChanged = false;
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                restoreZiplinePlayer(player, entry.getValue(), applyExitBoost, true);
            }
            // The store is written once at the end, and only if a session was removed.
            sessionsChanged |= savedZiplineSessions.remove(entry.getKey()) != null;
        }
        ziplineRidesByPlayer.clear();
        ziplineClickTicksByPlayer.clear();
        if (sessionsChanged) {
            saveZiplineSessions();
        }
        stopZiplineUpdater();
    }

    /**
     * Every ride is saved, including rides of players who are offline; only players who are online
     * get their flags restored.
     */
    private void pauseAllZiplinesForShutdown() {
        boolean changed = false;
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            savedZiplineSessions.put(entry.getKey(), snapshotZiplineRide(entry.getValue()));
            changed = true;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                restoreZiplinePlayer(player, entry.getValue(), false, false);
            }
        }
        ziplineRidesByPlayer.clear();
        ziplineClickTicksByPlayer.clear();
        stopZiplineUpdater();
        if (changed) {
            saveZiplineSessions();
        }
    }

    /**
     * Removes the ride and its session before restoring the player, so the ride is gone by the
     * time velocity is set.
     */
    private void finishZipline(Player player, ZiplineRide ride, boolean applyExitBoost) {
        UUID playerId = player.getUniqueId();
        ziplineRidesByPlayer.remove(playerId);
        deleteZiplineSession(playerId, true);
        restoreZiplinePlayer(player, ride, applyExitBoost, true);
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    /**
     * With a ride, the player's earlier gravity and collision flags come back; without one, both
     * are turned on. The exit boost needs both flags and a ride. Otherwise the velocity is zeroed.
     */
    private void restoreZiplinePlayer(Player player, ZiplineRide ride, boolean applyExitBoost, boolean allowExitBoost) {
        player.setFallDistance(0.0F);
        if (ride != null) {
            player.setGravity(ride.previousGravity);
            player.setCollidable(ride.previousCollidable);
        } else {
            player.setGravity(true);
            player.setCollidable(true);
        }
        if (applyExitBoost && allowExitBoost && ride != null) {
            // The boost direction is the tangent at the target in the ride's direction, scaled by
            // the boost (0..1, default 0.18).
            Vector tangent = curveTangent(ride.start, ride.end, ride.targetProgress, ride.distance);
            if (tangent.lengthSquared() > EPSILON) {
                tangent.normalize().multiply(ride.direction);
                double boost = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-exit-boost", 0.18D)));
                double upBoost = Math.max(0.0D, Math.min(0.6D, plugin.getConfig().getDouble("zipline-exit-up-boost", 0.04D)));
                // The vertical part uses only the upward component of the tangent, scaled by the
                // boost, plus a fixed lift. A downhill exit therefore never pushes the player
                // down. It is read before the tangent is scaled, so the boost applies once.
                double upY = Math.max(tangent.getY(), 0.0D) * boost + upBoost;
                player.setVelocity(tangent.multiply(boost).setY(upY));
            }
        } else {
            player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        }
    }

    /**
     * Sums straight pieces between samples of the sagged curve. Samples are clamped to 2..32 and
     * the result is at least 1.0, so a short chain never gives a tiny divisor. A curve with no sag
     * measures the same as the straight distance.
     */
    private double approximateChainLength(Location start, Location end, double distance, int samples) {
        int safeSamples = Math.max(2, Math.min(32, samples));
        Location previous = curvePoint(start, end, 0.0D, distance);
        double length = 0.0D;
        for (int i = 1; i <= safeSamples; i++) {
            Location next = curvePoint(start, end, (double) i / safeSamples, distance);
            length += previous.distance(next);
            previous = next;
        }
        return Math.max(1.0D, length);
    }

    private double approximateChainLength(ChainLink link, int samples) {
        int safeSamples = Math.max(2, Math.min(32, samples));
        Location previous = getChainPoint(link, 0.0D);
        if (previous == null) {
            return 1.0D;
        }
        double length = 0.0D;
        for (int i = 1; i <= safeSamples; i++) {
            Location next = getChainPoint(link, (double) i / safeSamples);
            if (next == null) {
                return Math.max(1.0D, length);
            }
            length += previous.distance(next);
            previous = next;
        }
        return Math.max(1.0D, length);
    }

    /**
     * Adds a lantern at the centre of the clicked segment. It must be a lantern item, the chain
     * must not be blocked by power, no decoration may sit on or near the segment, the lantern must
     * keep its spacing from other lanterns, and there must be room for a light block.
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

        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }

        // A segment holds at most one decoration of any kind, widened by the exclusion radius.
        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount)
                || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)
                || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // Segment centre as progress; index 3 of 8 gives 3.5 / 8 = 0.4375.
        double progress = Math.max(0.0D, Math.min(1.0D, (segmentIndex + 0.5D) / segmentCount));
        Location lanternLocation = getLanternLocation(link, progress);
        if (lanternLocation == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        // Spacing is the straight distance between lantern positions, compared squared; the
        // default 1.5 becomes 2.25.
        double minSpacing = Math.max(0.0D, plugin.getConfig().getDouble("lantern-min-spacing", 1.5D));
        for (ChainLantern existing : getLanterns(link.id())) {
            Location existingLocation = getLanternLocation(link, existing.progress());
            if (existingLocation != null && existingLocation.distanceSquared(lanternLocation) < (minSpacing * minSpacing)) {
                player.sendMessage(message("lantern-too-close"));
                return;
            }
        }

        // Placement fails if no air or existing light block is found around the lantern position.
        BlockKey lightBlock = findLightBlock(lanternLocation);
        if (lightBlock == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        // The light block chosen now is stored with the lantern and reused by every later render.
        ChainLantern lantern = new ChainLantern(UUID.randomUUID().toString(), link.id(), progress, lanternMaterial, lightBlock);
        addLantern(lantern);
        saveData();
        render(link);
        player.sendMessage(message("lantern-created"));
    }

    /**
     * Adds a banner as a flag at the segment centre, with the same power and segment rules as
     * lanterns but no spacing or light checks.
     */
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

        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }

        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount)
                || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)
                || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // A copy with an amount of 1 is stored, so later changes to the held stack do not affect
        // the saved flag. It is taken before the item is consumed: an emptied stack reports AIR.
        ItemStack savedItem = usedItem.clone();
        savedItem.setAmount(1);
        // Creative players keep the item.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        // Segment centre as progress, computed the same way as for lanterns.
        double progress = Math.max(0.0D, Math.min(1.0D, (segmentIndex + 0.5D) / segmentCount));
        ChainFlag flag = new ChainFlag(UUID.randomUUID().toString(), link.id(), progress, savedItem);
        addFlag(flag);
        saveData();
        render(link);
        player.sendMessage(message("flag-created"));
    }

    /**
     * Adds an end rod at the segment centre under the same power and segment rules.
     */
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
        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }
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

        double progress = Math.max(0.0, Math.min(1.0, (segmentIndex + 0.5) / segmentCount));
        ChainEndRod endRod = new ChainEndRod(UUID.randomUUID().toString(), link.id(), progress);
        addEndRod(endRod);
        saveData();
        render(link);
        player.sendMessage(message("end-rod-created"));
    }

    /**
     * Adds an empty flower pot at the segment centre under the same power and segment rules.
     */
    public void handlePotPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || !isFlowerPotItem(usedItem)) {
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
        if (areDecorationsBlockedByPower(link)) {
            player.sendMessage(message("powered-chain-decorations-not-allowed"));
            return;
        }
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

        double progress = Math.max(0.0, Math.min(1.0, (segmentIndex + 0.5) / segmentCount));
        // New pots always start empty.
        ChainPot pot = new ChainPot(UUID.randomUUID().toString(), link.id(), progress, Material.FLOWER_POT);
        addPot(pot);
        saveData();
        render(link);
        player.sendMessage(message("pot-created"));
    }

    /**
     * Puts a plant into an empty pot clicked through a pot display or hitbox. A pot that already
     * holds a plant is refused, and one plant item is consumed outside creative.
     */
    public void handlePotPlanting(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay) || !isPottablePlantItem(usedItem)) {
            return;
        }
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!DISPLAY_FLOWER_POT.equals(displayType)) {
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
        if (pot.pottedMaterial() != Material.FLOWER_POT) {
            player.sendMessage(message("pot-already-filled"));
            return;
        }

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

        // The pot record is replaced with the same id and position, so only its potted material
        // changes. It is removed without a drop so the pot item is not duplicated.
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

    /**
     * Shears remove the clicked decoration, including its connector pieces. On a chain segment
     * they first remove a decoration sitting on that segment and remove the whole link only when
     * there is none.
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
        if (DISPLAY_FLOWER_POT.equals(displayType) || DISPLAY_FLOWER_POT_CONNECTOR.equals(displayType)) {
            removePotByDisplay(clickedDisplay, player, true);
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
     * Attacks with shears behave exactly like shear clicks.
     */
    public void handleShearAttack(Player player, Entity clickedDisplay) {
        handleShearInteract(player, clickedDisplay);
    }

    /**
     * Removes every link anchored at the block and drops items at the block's centre. Returns how
     * many links were removed.
     */
    public int removeLinksTouching(Block block, boolean dropChain, boolean saveAfter) {
        return removeLinksTouching(BlockKey.fromBlock(block), dropChain, saveAfter, block.getLocation().add(0.5, 0.5, 0.5));
    }

    /**
     * Looks for a decoration in the clicked segment, checking lanterns, flags, end rods and pots
     * in that order, and removes only the first match, dropping it at the clicked entity. The
     * segment count stored on the clicked entity is used to map progress to segments.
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
            // With 8 segments, a progress of 0.3125 maps to segment 2.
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

    /**
     * Removes the link and all its decorations, dropping items at the clicked entity.
     */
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

    /**
     * Only the presence of the managed byte key is checked; its value is not read.
     */
    public boolean isManagedDisplay(Entity entity) {
        return entity != null
            && entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE);
    }

    /**
     * True for the pot display and the pot hitbox, since both are tagged as DISPLAY_FLOWER_POT;
     * connector pieces use another type.
     */
    public boolean isFlowerPotDisplay(Entity entity) {
        if (!isManagedDisplay(entity)) {
            return false;
        }
        String displayType = entity.getPersistentDataContainer().get(displayTypeKey, PersistentDataType.STRING);
        return DISPLAY_FLOWER_POT.equals(displayType);
    }

    /**
     * Removes every managed entity in every loaded world and forgets all render tracking. Entities
     * not currently loaded are not in getEntities; handleEntitiesLoad deals with them when they
     * are handed in later.
     */
    public void cleanupDisplays() {
        for (World world : Bukkit.getWorlds()) {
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
     * Keeps a loaded managed entity only if its link still exists and its render generation
     * matches the current one, and registers it under the link so clearRender can remove it later.
     * Any other managed entity is removed.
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

            // The contains check keeps an entity that is loaded twice from being registered twice.
            List<UUID> registered = displaysByLink.computeIfAbsent(linkId, ignored -> new ArrayList<>());
            if (!registered.contains(entity.getUniqueId())) {
                registered.add(entity.getUniqueId());
            }
        }
    }

    /**
     * Clears the light block recorded on every lantern, each block once, and only where it is
     * still LIGHT. Called before renderAll so that no light block from an earlier run stays
     * behind.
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
     * Creates the data folder and an empty data.yml when missing, logging failures instead of
     * throwing, then parses the file.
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
     * Rebuilds every map from data.yml. Links in a loaded world whose anchors are no longer valid
     * are skipped; links in unloaded worlds are kept. Decorations of missing links, and flags
     * without a banner item, are dropped. The pruned result is saved back at the end.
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
            // Each top-level key under chains is a link id, and the same id is reused when the
            // link is rebuilt.
            for (String id : Objects.requireNonNull(dataConfig.getConfigurationSection("chains")).getKeys(false)) {
                String path = "chains." + id + ".";
                String worldName = dataConfig.getString(path + "world");
                if (worldName == null) {
                    continue;
                }
                // An unknown or unsupported chain material becomes the default chain.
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

                World world = Bukkit.getWorld(worldName);
                // Anchors can only be validated when the world is loaded.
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
                // An unsupported lantern material becomes a plain LANTERN.
                Material material = Material.matchMaterial(dataConfig.getString(path + "material", Material.LANTERN.name()));
                if (material == null || !SUPPORTED_LANTERN_MATERIALS.contains(material)) {
                    material = Material.LANTERN;
                }
                // The light position is optional; without one, the lantern casts no light block.
                String worldName = dataConfig.getString(path + "light.world");
                BlockKey lightBlock = null;
                if (worldName != null) {
                    lightBlock = new BlockKey(worldName,
                        dataConfig.getInt(path + "light.x"),
                        dataConfig.getInt(path + "light.y"),
                        dataConfig.getInt(path + "light.z"));
                }
                // Stored progress is clamped to 0..1.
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
                ItemStack item = dataConfig.getItemStack(path + "item");
                if (!isFlagItem(item)) {
                    continue;
                }
                // Flags always hold exactly one item.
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
                // Anything that is not FLOWER_POT or a POTTED_ block becomes an empty pot.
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

        saveData();
    }

    /**
     * Loads the block at the key and applies the current anchor rules.
     */
    private boolean isValidAnchor(World world, BlockKey key) {
        return isSupportedAnchor(world.getBlockAt(key.x(), key.y(), key.z()));
    }

    /**
     * Rewrites each section wholly from the maps. Clearing a section first removes entries for
     * deleted ids. Does nothing before loadDataFile has run, and logs an I/O failure instead of
     * throwing.
     */
    public void saveData() {
        if (dataConfig == null || dataFile == null) {
            return;
        }
        dataConfig.set("chains", null);
        for (ChainLink link : linksById.values()) {
            String base = "chains." + link.id() + ".";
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
            // Lanterns without a light block simply have no light entries.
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
            // The banner ItemStack is stored whole, keeping its patterns.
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

    /**
     * Renders every link in insertion order.
     */
    private void renderAll() {
        for (ChainLink link : linksById.values()) {
            render(link);
        }
    }

    /**
     * Replaces a link's entities and lights. A new generation id is set before spawning so every
     * new entity is tagged with it. With the world unloaded nothing is spawned. If either anchor
     * is no longer valid, the link is removed and the data saved instead.
     */
    private void render(ChainLink link) {
        clearRender(link.id());
        clearLights(link.id());
        renderGenerationsByLink.put(link.id(), UUID.randomUUID().toString());
        World world = Bukkit.getWorld(link.first().world());
        if (world == null) {
            return;
        }
        if (!isValidAnchor(world, link.first()) || !isValidAnchor(world, link.second())) {
            removeLink(link.id(), false, null);
            saveData();
            return;
        }

        Block firstBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block secondBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location start = computeAnchor(firstBlock, secondBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location end = computeAnchor(secondBlock, firstBlock.getLocation().toVector().subtract(secondBlock.getLocation().toVector()));
        // The segment count follows the anchor distance: 6 blocks at 1.25 per block gives
        // ceil(7.5) = 8, clamped to min..max segments.
        double distance = start.distance(end);
        int minSegments = Math.max(1, plugin.getConfig().getInt("min-segments", 2));
        int maxSegments = Math.max(minSegments, plugin.getConfig().getInt("max-segments", 64));
        double segmentsPerBlock = Math.max(0.2D, plugin.getConfig().getDouble("segments-per-block", 1.25D));
        int segments = Math.max(minSegments, Math.min(maxSegments, (int) Math.ceil(distance * segmentsPerBlock)));
        List<Location> points = buildCurvePoints(start, end, distance, segments);
        applyEndpointGap(points);

        List<UUID> displayIds = new ArrayList<>();
        List<BlockKey> placedLightBlocks = new ArrayList<>();
        BlockData chainBlock = createChainBlockData(link.material());
        // Thickness clamped to 0.08..1, default 0.82. The lantern connector defaults to 70% of it,
        // at least 0.16, and is clamped to 0.05..1.
        float thickness = (float) Math.max(0.08D, Math.min(1.0D, plugin.getConfig().getDouble("segment-thickness", 0.82D)));
        float lanternConnectorThickness = (float) Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("lantern-connector-thickness", Math.max(0.16D, thickness * 0.70D))));
        double visualMaxSegmentLength = visualMaxSegmentLength();
        // Each logical segment may split into several visual pieces, all tagged with that
        // segment's index and the segment count, and also gets one Interaction hitbox with the
        // same tags for clicking.
        for (int segmentIndex = 0; segmentIndex < points.size() - 1; segmentIndex++) {
            int segmentCount = points.size() - 1;
            Location p0 = points.get(segmentIndex);
            Location p1 = points.get(segmentIndex + 1);
            for (VisualPiece visualPiece : buildVisualPieces(p0, p1, visualMaxSegmentLength, segmentIndex, segmentCount)) {
                UUID displayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), DISPLAY_SEGMENT, null, visualPiece.segmentIndex(), visualPiece.segmentCount(), thickness);
                if (displayId != null) {
                    displayIds.add(displayId);
                }
            }

            Interaction hitbox = spawnSegmentHitbox(world, p0, p1, link.id(), segmentIndex, segmentCount);
            if (hitbox != null) {
                displayIds.add(hitbox.getUniqueId());
            }
        }

        // Each lantern hangs below its chain point on a thin chain connector that reaches up to
        // the chain from the lantern's top.
        for (ChainLantern lantern : getLanterns(link.id())) {
            Location chainPoint = getChainPoint(link, lantern.progress());
            Location lanternLocation = getLanternLocation(link, lantern.progress());
            if (chainPoint == null || lanternLocation == null) {
                continue;
            }

            Location connectorEnd = getLanternConnectorEnd(lanternLocation);
            for (VisualPiece visualPiece : buildVisualPieces(chainPoint, connectorEnd, visualMaxSegmentLength, null, null)) {
                UUID connectorDisplayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), DISPLAY_LANTERN_CONNECTOR, lantern.id(), null, null, lanternConnectorThickness);
                if (connectorDisplayId != null) {
                    displayIds.add(connectorDisplayId);
                }
            }

            BlockDisplay lanternDisplay = world.spawn(lanternLocation, BlockDisplay.class, entity -> {
                entity.setBlock(lantern.material().createBlockData());
                entity.setPersistent(true);
                entity.setInvulnerable(true);
                entity.setGravity(false);
                entity.setTeleportDuration(0);
                entity.setInterpolationDelay(0);
                entity.setInterpolationDuration(1);
                entity.setViewRange(48.0f);
                entity.setShadowRadius(0.0f);
                entity.setShadowStrength(0.0f);
                entity.setBillboard(Display.Billboard.FIXED);
                markManagedEntity(entity, link.id(), DISPLAY_LANTERN);
                entity.getPersistentDataContainer().set(lanternIdKey, PersistentDataType.STRING, lantern.id());
                // Shifts the unit block by half a block on each axis, so it is centred on the
                // entity location.
                entity.setTransformationMatrix(new Matrix4f().translate(-0.5f, -0.5f, -0.5f));
            });
            displayIds.add(lanternDisplay.getUniqueId());

            // The light block is recorded even when placeLightBlock finds the spot occupied and
            // places nothing.
            if (lantern.lightBlock() != null) {
                placeLightBlock(lantern, lantern.lightBlock());
                placedLightBlocks.add(lantern.lightBlock());
            }
        }

        // Decorations are sorted by progress, so the spawn order is stable between renders.
        List<ChainFlag> flags = getFlags(link.id());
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

        List<ChainPot> pots = getPots(link.id());
        pots.sort(Comparator.comparingDouble(ChainPot::progress));
        for (ChainPot pot : pots) {
            displayIds.addAll(renderPotDisplays(world, link, pot, chainBlock, visualMaxSegmentLength));
        }

        // The new entity ids and light blocks replace the old records for the link.
        displaysByLink.put(link.id(), displayIds);
        lightBlocksByLink.put(link.id(), placedLightBlocks);
    }

    /**
     * Chains are built standing on the Y axis because createChainTransformation rotates the
     * block's Y axis onto each piece's direction. Unsupported materials are replaced with the
     * default chain.
     */
    private BlockData createChainBlockData(Material material) {
        Material resolved = SUPPORTED_CHAIN_MATERIALS.contains(material) ? material : defaultChainMaterial();
        BlockData data = resolved.createBlockData();
        if (data instanceof Chain chain) {
            chain.setAxis(Axis.Y);
        }
        return data;
    }

    /**
     * Prefers iron, then copper, then the first supported chain in the set.
     */
    private Material defaultChainMaterial() {
        Material iron = Material.matchMaterial("IRON_CHAIN");
        if (iron != null && SUPPORTED_CHAIN_MATERIALS.contains(iron)) {
            return iron;
        }

        Material copper = Material.matchMaterial("COPPER_CHAIN");
        if (copper != null && SUPPORTED_CHAIN_MATERIALS.contains(copper)) {
            return copper;
        }

        return SUPPORTED_CHAIN_MATERIALS.stream().findFirst().orElse(Material.CHAIN_COMMAND_BLOCK);
    }

    /**
     * Each flag is two item displays back to back: one faces along the horizontal normal of the
     * chain, the other faces the opposite way and is mirrored. Both tilt with the chain's slope,
     * so the banner follows the sag.
     */
    private List<UUID> renderFlagDisplays(World world, ChainLink link, ChainFlag flag) {
        Location flagLocation = getFlagLocation(link, flag.progress());
        Vector tangent = getChainTangent(link, flag.progress());
        if (flagLocation == null || tangent.lengthSquared() <= EPSILON) {
            return Collections.emptyList();
        }

        // A vertical tangent has no horizontal direction and falls back to +X.
        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= EPSILON) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        }
        horizontalTangent.normalize();
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= EPSILON) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        // The slope is the tangent's elevation angle; the EPSILON floor keeps atan2 finite when the
        // chain runs straight up.
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(EPSILON, horizontalLength));
        float slopeFactor = (float) plugin.getConfig().getDouble("flag-slope-factor", 1.0D);
        float maxSlopeAngle = (float) Math.toRadians(plugin.getConfig().getDouble("flag-max-slope-degrees", 100.0D));
        // The slope is scaled by flag-slope-factor and clamped to ±flag-max-slope-degrees. A
        // tangent of (1, -0.2, 0) gives about -11.3°.
        float slopeAngle = clamp(rawSlopeAngle * slopeFactor, -maxSlopeAngle, maxSlopeAngle);
        float forwardLean = (float) Math.toRadians(plugin.getConfig().getDouble("flag-forward-lean-degrees", 0.0D));
        float extraLeanPerSlope = (float) Math.toRadians(plugin.getConfig().getDouble("flag-extra-lean-per-slope-degree", 0.0D));
        // The forward lean grows with the slope; with the default 0 extra lean per degree, only
        // the fixed lean applies.
        float pitchAngle = forwardLean + (Math.abs((float) Math.toDegrees(slopeAngle)) * extraLeanPerSlope);

        double sideOffset = Math.max(0.0D, plugin.getConfig().getDouble("flag-side-offset", 0.01D));
        double alongTangentOffset = plugin.getConfig().getDouble("flag-along-tangent-offset", 0.025D);
        Vector tangentOffset = horizontalTangent.clone().multiply(alongTangentOffset);
        float scale = (float) Math.max(0.25D, plugin.getConfig().getDouble("flag-scale", 1.02D));
        float verticalNudge = (float) plugin.getConfig().getDouble("flag-vertical-nudge", -0.24D);
        float widthScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-width-scale", 0.92D));
        float heightScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-height-scale", 0.96D));

        List<UUID> ids = new ArrayList<>(2);
        // Each face is pushed sideOffset out along its own side and shifted along the chain by the
        // tangent offset.
        ids.add(spawnFlagDisplay(world, flagLocation.clone().add(normal.clone().multiply(sideOffset)).add(tangentOffset), link.id(), flag.id(), flag.item(), normal, slopeAngle, pitchAngle, scale, widthScale, heightScale, verticalNudge, false).getUniqueId());
        ids.add(spawnFlagDisplay(world, flagLocation.clone().add(normal.clone().multiply(-sideOffset)).add(tangentOffset), link.id(), flag.id(), flag.item(), normal.clone().multiply(-1.0D), slopeAngle, pitchAngle, scale, widthScale, heightScale, verticalNudge, true).getUniqueId());
        return ids;
    }

    /**
     * Places one end rod below the chain point, tilted with the slope and facing across the chain.
     * Returns null where the world is unloaded or the tangent has no length.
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
        }
        horizontalTangent.normalize();
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= EPSILON) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(EPSILON, horizontalLength));
        float slopeFactor = (float) plugin.getConfig().getDouble("end-rod-slope-factor", 1.0D);
        float maxSlopeAngle = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-max-slope-degrees", 100.0D));
        float slopeAngle = clamp(rawSlopeAngle * slopeFactor, -maxSlopeAngle, maxSlopeAngle);
        float forwardLean = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-forward-lean-degrees", 0.0D));
        float extraLeanPerSlope = (float) Math.toRadians(plugin.getConfig().getDouble("end-rod-extra-lean-per-slope-degree", 0.0D));
        float pitchAngle = forwardLean + (Math.abs((float) Math.toDegrees(slopeAngle)) * extraLeanPerSlope);

        double alongTangentOffset = plugin.getConfig().getDouble("end-rod-along-tangent-offset", 0.0D);
        Vector tangentOffset = horizontalTangent.clone().multiply(alongTangentOffset);
        float scale = (float) Math.max(0.15D, plugin.getConfig().getDouble("end-rod-scale", 1.8D));
        float verticalNudge = (float) plugin.getConfig().getDouble("end-rod-vertical-nudge", -0.06D);

        return spawnEndRodDisplay(world, endRodLocation.clone().add(tangentOffset), link.id(), endRod.id(), normal, slopeAngle, pitchAngle, scale, verticalNudge).getUniqueId();
    }

    /**
     * Hangs the pot below the chain point on ten connector pieces: four from the chain point to
     * the top corners, four straight down, and two diagonals crossing under the pot. The corner
     * offsets follow world X and Z, not the chain's direction.
     */
    private List<UUID> renderPotDisplays(World world, ChainLink link, ChainPot pot, BlockData chainBlock, double visualMaxSegmentLength) {
        Location chainPoint = getChainPoint(link, pot.progress());
        Location potLocation = getPotLocation(link, pot.progress());
        Vector tangent = getChainTangent(link, pot.progress());
        if (chainPoint == null || potLocation == null || tangent.lengthSquared() <= EPSILON) {
            return Collections.emptyList();
        }

        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= EPSILON) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        }
        horizontalTangent.normalize();
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= EPSILON) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        double sideOffset = Math.max(0.05D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-side-offset", 0.18D)));
        // Depth defaults to the side offset, so the frame is square by default.
        double depthOffset = Math.max(0.05D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-depth-offset", sideOffset)));
        double forwardOffset = Math.max(-1.0D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-forward-offset", 0.0D)));
        double topYOffset = Math.max(-1.5D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-top-y-offset", -0.12D)));
        double bottomYOffset = Math.max(-2.0D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-bottom-y-offset", -0.52D)));
        float connectorThickness = (float) Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-thickness", 0.36D)));

        // Only this forward shift follows the chain's direction.
        Vector forwardShift = horizontalTangent.clone().multiply(forwardOffset);
        Vector xPositiveOffset = new Vector(sideOffset, 0.0D, 0.0D);
        Vector xNegativeOffset = new Vector(-sideOffset, 0.0D, 0.0D);
        Vector zPositiveOffset = new Vector(0.0D, 0.0D, depthOffset);
        Vector zNegativeOffset = new Vector(0.0D, 0.0D, -depthOffset);

        Location frontLeftTop = potLocation.clone().add(forwardShift).add(xPositiveOffset).add(zPositiveOffset).add(0.0D, topYOffset, 0.0D);
        Location frontRightTop = potLocation.clone().add(forwardShift).add(xNegativeOffset).add(zPositiveOffset).add(0.0D, topYOffset, 0.0D);
        Location backLeftTop = potLocation.clone().add(forwardShift).add(xPositiveOffset).add(zNegativeOffset).add(0.0D, topYOffset, 0.0D);
        Location backRightTop = potLocation.clone().add(forwardShift).add(xNegativeOffset).add(zNegativeOffset).add(0.0D, topYOffset, 0.0D);
        Location frontLeftBottom = potLocation.clone().add(forwardShift).add(xPositiveOffset).add(zPositiveOffset).add(0.0D, bottomYOffset, 0.0D);
        Location frontRightBottom = potLocation.clone().add(forwardShift).add(xNegativeOffset).add(zPositiveOffset).add(0.0D, bottomYOffset, 0.0D);
        Location backLeftBottom = potLocation.clone().add(forwardShift).add(xPositiveOffset).add(zNegativeOffset).add(0.0D, bottomYOffset, 0.0D);
        Location backRightBottom = potLocation.clone().add(forwardShift).add(xNegativeOffset).add(zNegativeOffset).add(0.0D, bottomYOffset, 0.0D);

        List<UUID> ids = new ArrayList<>();
        for (Location[] piece : List.of(
                new Location[]{chainPoint, frontLeftTop},
                new Location[]{chainPoint, frontRightTop},
                new Location[]{chainPoint, backLeftTop},
                new Location[]{chainPoint, backRightTop},
                new Location[]{frontLeftTop, frontLeftBottom},
                new Location[]{frontRightTop, frontRightBottom},
                new Location[]{backLeftTop, backLeftBottom},
                new Location[]{backRightTop, backRightBottom},
                new Location[]{frontLeftBottom, backRightBottom},
                new Location[]{frontRightBottom, backLeftBottom}
        )) {
            for (VisualPiece visualPiece : buildVisualPieces(piece[0], piece[1], visualMaxSegmentLength, null, null)) {
                UUID displayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), DISPLAY_FLOWER_POT_CONNECTOR, null, null, null, connectorThickness);
                if (displayId != null) {
                    // The pot id is added after spawning, so clicking a connector can find its
                    // pot.
                    Entity entity = Bukkit.getEntity(displayId);
                    if (entity != null) {
                        entity.getPersistentDataContainer().set(potIdKey, PersistentDataType.STRING, pot.id());
                    }
                    ids.add(displayId);
                }
            }
        }

        // The pot display and its hitbox are spawned after the connectors, so they come last in
        // the id list.
        BlockDisplay potDisplay = spawnPotDisplay(world, potLocation, link.id(), pot.id(), pot.pottedMaterial());
        ids.add(potDisplay.getUniqueId());

        Interaction hitbox = spawnPotHitbox(world, potLocation, link.id(), pot.id());
        if (hitbox != null) {
            ids.add(hitbox.getUniqueId());
        }
        return ids;
    }

    /**
     * Faces the item along the given direction through the entity's yaw. The model is tilted by
     * the slope around Z, leaned around X, then scaled. The back face negates both angles to
     * mirror the front.
     */
    private ItemDisplay spawnFlagDisplay(World world, Location location, String linkId, String flagId, ItemStack item, Vector facing, float slopeAngle, float pitchAngle, float scale, float widthScale, float heightScale, float verticalNudge, boolean backSide) {
        float yaw = yawFromDirection(facing);
        location.setYaw(yaw);
        location.setPitch(0.0F);

        float effectiveSlope = backSide ? -slopeAngle : slopeAngle;
        float effectivePitch = backSide ? -pitchAngle : pitchAngle;
        Matrix4f matrix = new Matrix4f()
            .translate(0.0F, verticalNudge, 0.0F)
            .rotateZ(effectiveSlope)
            .rotateX(effectivePitch)
            .scale(scale * widthScale, scale * heightScale, scale);

        return world.spawn(location, ItemDisplay.class, entity -> {
            // The stored stack is cloned, so the display never shares the stack object with the
            // flag record.
            entity.setItemStack(item.clone());
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            entity.setPersistent(true);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setTeleportDuration(0);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(1);
            entity.setViewRange(48.0f);
            entity.setShadowRadius(0.0f);
            entity.setShadowStrength(0.0f);
            entity.setBillboard(Display.Billboard.FIXED);
            markManagedEntity(entity, linkId, DISPLAY_FLAG);
            entity.getPersistentDataContainer().set(flagIdKey, PersistentDataType.STRING, flagId);
            entity.setTransformationMatrix(matrix);
        });
    }

    private ItemDisplay spawnEndRodDisplay(World world, Location anchor, String linkId, String endRodId, Vector facing, float chainAngle, float modelPitch, float scale, float verticalNudge) {
        float yaw = yawFromDirection(facing);
        anchor.setYaw(yaw);
        anchor.setPitch(0.0F);
        // The rod is turned upside down by π around Z before the chain angle is applied.
        Matrix4f transform = new Matrix4f().translate(0.0F, verticalNudge, 0.0F).rotateZ((float)Math.PI).rotateZ(chainAngle).rotateX(modelPitch).scale(scale, scale, scale);
        return world.spawn(anchor, ItemDisplay.class, display -> {
            display.setItemStack(new ItemStack(Material.END_ROD, 1));
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            display.setPersistent(true);
            display.setInvulnerable(true);
            display.setGravity(false);
            display.setTeleportDuration(0);
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(1);
            display.setViewRange(48.0F);
            display.setShadowRadius(0.0F);
            display.setShadowStrength(0.0F);
            display.setBillboard(Display.Billboard.FIXED);
            markManagedEntity(display, linkId, DISPLAY_END_ROD);
            display.getPersistentDataContainer().set(this.endRodIdKey, PersistentDataType.STRING, endRodId);
            display.setTransformationMatrix(transform);
        });
    }

    private BlockDisplay spawnPotDisplay(World world, Location anchor, String linkId, String potId, Material potMaterial) {
        float scale = (float)Math.max(0.25D, Math.min(3.0D, this.plugin.getConfig().getDouble("flower-pot-scale", 1.0D)));
        float verticalNudge = (float)Math.max(-1.5D, Math.min(1.5D, this.plugin.getConfig().getDouble("flower-pot-vertical-nudge", 0.0D)));
        // The block is centred on the anchor after scaling (0.25..3), with the vertical nudge
        // (±1.5) added.
        Matrix4f transform = new Matrix4f().translate(-0.5F * scale, -0.5F * scale + verticalNudge, -0.5F * scale).scale(scale, scale, scale);
        // A material that is not a block falls back to an empty pot.
        Material resolvedMaterial = (potMaterial != null && potMaterial.isBlock()) ? potMaterial : Material.FLOWER_POT;
        return world.spawn(anchor, BlockDisplay.class, display -> {
            display.setBlock(resolvedMaterial.createBlockData());
            display.setPersistent(true);
            display.setInvulnerable(true);
            display.setGravity(false);
            display.setTeleportDuration(0);
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(1);
            display.setViewRange(48.0F);
            display.setShadowRadius(0.0F);
            display.setShadowStrength(0.0F);
            display.setBillboard(Display.Billboard.FIXED);
            markManagedEntity(display, linkId, DISPLAY_FLOWER_POT);
            display.getPersistentDataContainer().set(this.potIdKey, PersistentDataType.STRING, potId);
            display.setTransformationMatrix(transform);
        });
    }

    /**
     * Hitbox size is clamped to 0.25..2 in each direction. It is tagged like the pot display, so
     * clicks on it reach planting and shear handling.
     */
    private Interaction spawnPotHitbox(World world, Location anchor, String linkId, String potId) {
        float width = (float)Math.max(0.25D, Math.min(2.0D, this.plugin.getConfig().getDouble("flower-pot-hitbox-width", 0.82D)));
        float height = (float)Math.max(0.25D, Math.min(2.0D, this.plugin.getConfig().getDouble("flower-pot-hitbox-height", 0.95D)));
        return world.spawn(anchor, Interaction.class, interaction -> {
            interaction.setPersistent(true);
            interaction.setInvulnerable(true);
            interaction.setGravity(false);
            interaction.setResponsive(true);
            interaction.setInteractionWidth(width);
            interaction.setInteractionHeight(height);
            markManagedEntity(interaction, linkId, DISPLAY_FLOWER_POT);
            interaction.getPersistentDataContainer().set(this.potIdKey, PersistentDataType.STRING, potId);
        });
    }

    /**
     * Minecraft yaw: facing +Z is 0° and facing -X is 90°, so (-1, 0, 0) gives atan2(1, 0) = 90°.
     */
    private float yawFromDirection(Vector direction) {
        return (float)Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
    }

    private double visualMaxSegmentLength() {
        return configuredVisualMaxSegmentLength("visual-max-segment-length", 0.85D);
    }

    private double previewVisualMaxSegmentLength() {
        return configuredVisualMaxSegmentLength("preview-visual-max-segment-length",
            visualMaxSegmentLength());
    }

    /**
     * A value at or below EPSILON disables splitting; otherwise the length is clamped to 0.15..8
     * blocks.
     */
    private double configuredVisualMaxSegmentLength(String key, double defaultValue) {
        double configured = this.plugin.getConfig().getDouble(key, defaultValue);
        // A non-positive setting disables splitting of visual pieces
        if (configured <= EPSILON)
            return Double.MAX_VALUE;
        return Math.max(0.15D, Math.min(8.0D, configured));
    }

    /**
     * Splits each sampled span into visual pieces and tags them with the span index only when
     * tagSegments is set.
     */
    private List<VisualPiece> buildVisualPieces(List<Location> sampledPoints, double maxVisualLength, boolean tagSegments) {
        List<VisualPiece> pieces = new ArrayList<>();
        int segmentCount = sampledPoints.size() - 1;
        for (int i = 0; i < segmentCount; i++) {
            Integer logicalIndex = tagSegments ? i : null;
            Integer logicalCount = tagSegments ? segmentCount : null;
            pieces.addAll(buildVisualPieces(sampledPoints.get(i), sampledPoints.get(i + 1), maxVisualLength, logicalIndex, logicalCount));
        }
        return pieces;
    }

    /**
     * Cuts a span into equal pieces no longer than the max length; a 2-block span at 0.85 gives
     * ceil(2.35) = 3 pieces of about 0.67. Spans of 0.0001 or less give no pieces, and a disabled
     * split gives a single piece.
     */
    private List<VisualPiece> buildVisualPieces(Location first, Location second, double maxVisualLength, Integer logicalSegmentIndex, Integer logicalSegmentCount) {
        Vector raw = second.toVector().subtract(first.toVector());
        double rawLength = raw.length();
        if (rawLength <= 0.0001D)
            return Collections.emptyList();
        int pieceCount = (maxVisualLength >= Double.MAX_VALUE / 2.0D) ? 1 : Math.max(1, (int)Math.ceil(rawLength / maxVisualLength));
        List<VisualPiece> pieces = new ArrayList<>(pieceCount);
        for (int i = 0; i < pieceCount; i++) {
            double startT = i / (double) pieceCount;
            double endT = (i + 1) / (double) pieceCount;
            pieces.add(new VisualPiece(interpolateLocation(first, second, startT), interpolateLocation(first, second, endT), logicalSegmentIndex, logicalSegmentCount));
        }
        return pieces;
    }

    /**
     * Linear interpolation between two locations; the result takes the first location's world and
     * has no yaw or pitch.
     */
    private Location interpolateLocation(Location first, Location second, double t) {
        t = clamp01(t);
        return new Location(first.getWorld(), lerp(first.getX(), second.getX(), t), lerp(first.getY(), second.getY(), t), lerp(first.getZ(), second.getZ(), t));
    }

    /**
     * Spawns one chain block display stretched between two points and returns its id. Zero-length
     * pieces spawn nothing and return null. Previews are non-persistent and use the preview
     * interpolation and view range; everything else is persistent with 1-tick interpolation and a
     * 48-block view range.
     */
    private UUID spawnChainDisplay(World world, Location first, Location second, BlockData data, String linkId, String displayType, String lanternId, Integer segmentIndex, Integer segmentCount, float thickness) {
        Matrix4f matrix = createChainTransformation(first, second, thickness);
        if (matrix == null)
            return null;
        boolean preview = DISPLAY_PREVIEW_SEGMENT.equals(displayType);
        int interpolationDuration = preview ? previewInterpolationTicks() : 1;
        float viewRange = preview ? previewViewRange() : 48.0F;
        BlockDisplay display = world.spawn(first, BlockDisplay.class, spawned -> {
            spawned.setBlock(data);
            spawned.setPersistent(!preview);
            spawned.setInvulnerable(true);
            spawned.setGravity(false);
            spawned.setTeleportDuration(0);
            spawned.setInterpolationDelay(0);
            spawned.setInterpolationDuration(interpolationDuration);
            spawned.setViewRange(viewRange);
            spawned.setShadowRadius(0.0F);
            spawned.setShadowStrength(0.0F);
            spawned.setBillboard(Display.Billboard.FIXED);
            markManagedEntity(spawned, linkId, displayType);
            if (lanternId != null)
                spawned.getPersistentDataContainer().set(this.lanternIdKey, PersistentDataType.STRING, lanternId);
            if (segmentIndex != null)
                spawned.getPersistentDataContainer().set(this.segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            if (segmentCount != null)
                spawned.getPersistentDataContainer().set(this.segmentCountKey, PersistentDataType.INTEGER, segmentCount);
            spawned.setTransformationMatrix(matrix);
        });
        return display.getUniqueId();
    }

    /**
     * Defaults to the preview update interval, clamped to 1..20 ticks.
     */
    private int previewInterpolationTicks() {
        long previewUpdate = Math.max(1L, this.plugin.getConfig().getLong("preview-update-ticks", 3L));
        long configured = this.plugin.getConfig().getLong("preview-interpolation-ticks", previewUpdate);
        return (int)Math.max(1L, Math.min(20L, configured));
    }

    /**
     * Clamped to 4..64, default 24.
     */
    private float previewViewRange() {
        return (float)Math.max(4.0D, Math.min(64.0D, this.plugin.getConfig().getDouble("preview-view-range", 24.0D)));
    }

    /**
     * Applied right to left: the unit block is scaled to thickness × length × thickness, shifted
     * by half the thickness in X and Z so its axis runs along the line, and rotated so local +Y
     * points from first to second. A thickness of 0.82 gives a shift of -0.41. Zero-length input
     * returns null.
     */
    private Matrix4f createChainTransformation(Location first, Location second, float thickness) {
        Vector raw = second.toVector().subtract(first.toVector());
        double stretchedLength = raw.length();
        if (stretchedLength <= 0.0001D)
            return null;
        Quaternionf rotation = new Quaternionf().rotateTo(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f((float)raw.getX(), (float)raw.getY(), (float)raw.getZ()).normalize());
        float half = thickness / 2.0F;
        return new Matrix4f().rotate(rotation).translate(-half, 0.0F, -half).scale(thickness, (float)stretchedLength, thickness);
    }

    /**
     * Moves the display to the piece's start and reshapes it; a piece that has become zero-length
     * removes the display.
     */
    private void updateChainDisplayTransform(BlockDisplay display, Location first, Location second, float thickness) {
        Matrix4f matrix = createChainTransformation(first, second, thickness);
        if (matrix == null) {
            display.remove();
            return;
        }
        display.teleport(first);
        display.setTransformationMatrix(matrix);
    }

    /**
     * Places a clickable Interaction at the segment midpoint. Its width is the segment length plus
     * 0.1 (at least 0.3) and its height comes from segment-hitbox-height (at least 0.35).
     * Zero-length segments get no hitbox.
     */
    private Interaction spawnSegmentHitbox(World world, Location first, Location second, String linkId, int segmentIndex, int segmentCount) {
        Vector raw = second.toVector().subtract(first.toVector());
        double length = raw.length();
        if (length <= 0.0001D)
            return null;
        // Adding the second location and halving gives the midpoint.
        Location center = first.clone().add(second).multiply(0.5D);
        float width = (float)Math.max(0.3D, length + 0.1D);
        float height = (float)Math.max(0.35D, this.plugin.getConfig().getDouble("segment-hitbox-height", 0.45D));
        return world.spawn(center, Interaction.class, interaction -> {
            interaction.setPersistent(true);
            interaction.setInvulnerable(true);
            interaction.setGravity(false);
            interaction.setResponsive(true);
            interaction.setInteractionWidth(width);
            interaction.setInteractionHeight(height);
            markManagedEntity(interaction, linkId, DISPLAY_SEGMENT);
            interaction.getPersistentDataContainer().set(this.segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            interaction.getPersistentDataContainer().set(this.segmentCountKey, PersistentDataType.INTEGER, segmentCount);
        });
    }

    /**
     * Writes the ownership marker, link id, type and current render generation. No generation is
     * written if none is set for the link. The scoreboard tag is added as well.
     */
    private void markManagedEntity(Entity entity, String linkId, String displayType) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.set(this.managedKey, PersistentDataType.BYTE, (byte)1);
        pdc.set(this.linkIdKey, PersistentDataType.STRING, linkId);
        pdc.set(this.displayTypeKey, PersistentDataType.STRING, displayType);
        String generation = this.renderGenerationsByLink.get(linkId);
        if (generation != null)
            pdc.set(this.renderGenerationKey, PersistentDataType.STRING, generation);
        entity.addScoreboardTag("hangingchains_display");
    }

    /**
     * Builds segmentCount + 1 points from t = 0 to t = 1 inclusive, evenly spaced in t.
     */
    private List<Location> buildCurvePoints(Location first, Location second, double distance, int segmentCount) {
        List<Location> points = new ArrayList<>(segmentCount + 1);
        for (int i = 0; i <= segmentCount; i++) {
            double t = (double) i / segmentCount;
            points.add(curvePoint(first, second, t, distance));
        }
        return points;
    }

    /**
     * Anchor point on a block, at anchor-height above its base. In centre mode it is the block
     * centre. Otherwise it is moved horizontally toward the other end, stopping the inset short of
     * the block edge; an inset of 0.12 moves it 0.38 from the centre.
     */
    private Location computeAnchor(Block block, Vector toward) {
        double y = anchorHeight();
        if (this.plugin.getConfig().getBoolean("anchor-to-center", true))
            return block.getLocation().add(0.5D, y, 0.5D);
        double inset = horizontalInset();
        Vector horizontal = toward.clone().setY(0.0D);
        if (horizontal.lengthSquared() <= EPSILON) {
            horizontal = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            horizontal.normalize();
        }
        // Shift the anchor from the block center toward the other end, kept inside the block
        Vector inward = new Vector(0.5D, y, 0.5D);
        inward.add(horizontal.multiply(0.5D - Math.max(0.0D, Math.min(0.49D, inset))));
        return block.getLocation().add(inward);
    }

    /**
     * Pulls the first and last points slightly inward. The gap is the configured gap, capped at
     * 1.25% of the end-to-end distance (at least 0.015) and at 35% of the end segment. With ends
     * 10 apart and a configured 0.2, each end moves min(0.2, 0.125) = 0.125. A gap at or below
     * EPSILON does nothing.
     */
    private void applyEndpointGap(List<Location> points) {
        if (points.size() < 2)
            return;
        double configuredGap = Math.max(0.0D, this.plugin.getConfig().getDouble("endpoint-gap", 0.0D));
        if (configuredGap <= EPSILON)
            return;
        double endpointDistance = points.get(0).distance(points.get(points.size() - 1));
        double visualGap = Math.min(configuredGap, Math.max(0.015D, endpointDistance * 0.0125D));
        Location first = points.get(0);
        Location firstNext = points.get(1);
        Vector firstDelta = firstNext.toVector().subtract(first.toVector());
        double firstSegmentLength = firstDelta.length();
        if (firstSegmentLength > EPSILON) {
            double gap = Math.min(visualGap, firstSegmentLength * 0.35D);
            points.set(0, first.clone().add(firstDelta.multiply(gap / firstSegmentLength)));
        }
        int lastIndex = points.size() - 1;
        Location previous = points.get(lastIndex - 1);
        Location last = points.get(lastIndex);
        Vector delta = previous.toVector().subtract(last.toVector());
        double segmentLength = delta.length();
        if (segmentLength > EPSILON) {
            double gap = Math.min(visualGap, segmentLength * 0.35D);
            points.set(lastIndex, last.clone().add(delta.multiply(gap / segmentLength)));
        }
    }

    /**
     * Straight interpolation lowered by a parabola of depth sag = clamp(distance × sag-factor,
     * min-sag, max-sag). A 10-block span gives 0.8: at t = 0.5 the point drops 0.8, and at t =
     * 0.25 it drops 0.8 × 0.75 = 0.6.
     */
    private Location curvePoint(Location first, Location second, double t, double distance) {
        double baseX = lerp(first.getX(), second.getX(), t);
        double baseY = lerp(first.getY(), second.getY(), t);
        double baseZ = lerp(first.getZ(), second.getZ(), t);
        double sagFactor = this.plugin.getConfig().getDouble("sag-factor", 0.08D);
        double maxSag = this.plugin.getConfig().getDouble("max-sag", 1.5D);
        double minSag = this.plugin.getConfig().getDouble("min-sag", 0.02D);
        double sag = Math.min(maxSag, Math.max(minSag, distance * sagFactor));
        // Parabolic sag, deepest at the midpoint
        baseY -= sag * (4.0D * t * (1.0D - t));
        return new Location(first.getWorld(), baseX, baseY, baseZ);
    }

    /**
     * Derivative of curvePoint with respect to t; it is not normalized. At t = 0.5 the sag term is
     * zero, so a chain between equal heights is level at its middle.
     */
    private Vector curveTangent(Location first, Location second, double t, double distance) {
        double dx = second.getX() - first.getX();
        double dz = second.getZ() - first.getZ();
        double baseDy = second.getY() - first.getY();
        double sagFactor = this.plugin.getConfig().getDouble("sag-factor", 0.08D);
        double maxSag = this.plugin.getConfig().getDouble("max-sag", 1.5D);
        double minSag = this.plugin.getConfig().getDouble("min-sag", 0.02D);
        double sag = Math.min(maxSag, Math.max(minSag, distance * sagFactor));
        double sagPrime = -4.0D * sag * (1.0D - 2.0D * t);
        double dy = baseDy + sagPrime;
        return new Vector(dx, dy, dz);
    }

    /**
     * Recomputes both anchors from the live blocks on every call, so a changed setting moves the
     * chain at once. Returns null when the world is unloaded; t is clamped to 0..1.
     */
    private Location getChainPoint(ChainLink link, double t) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null)
            return null;
        Block startBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block endBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location first = computeAnchor(startBlock, endBlock.getLocation().toVector().subtract(startBlock.getLocation().toVector()));
        Location second = computeAnchor(endBlock, startBlock.getLocation().toVector().subtract(endBlock.getLocation().toVector()));
        double distance = first.distance(second);
        return curvePoint(first, second, clamp01(t), distance);
    }

    /**
     * With the world unloaded it returns +X; a zero tangent falls back to the chord between the
     * anchors.
     */
    private Vector getChainTangent(ChainLink link, double t) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null)
            return new Vector(1.0D, 0.0D, 0.0D);
        Block startBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block endBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location first = computeAnchor(startBlock, endBlock.getLocation().toVector().subtract(startBlock.getLocation().toVector()));
        Location second = computeAnchor(endBlock, startBlock.getLocation().toVector().subtract(endBlock.getLocation().toVector()));
        double distance = first.distance(second);
        Vector tangent = curveTangent(first, second, clamp01(t), distance);
        if (tangent.lengthSquared() <= EPSILON)
            tangent = second.toVector().subtract(first.toVector());
        return tangent;
    }

    /**
     * Each decoration hangs a configured distance below its chain point; lanterns default to 0.58
     * blocks.
     */
    private Location getLanternLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("lantern-hang-offset", 0.58D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    /**
     * The lantern connector reaches this far above the lantern's centre before meeting the chain.
     */
    private Location getLanternConnectorEnd(Location lanternLocation) {
        double topOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("lantern-connector-top-offset", 0.24D));
        return lanternLocation.clone().add(0.0D, topOffset, 0.0D);
    }

    /**
     * Flags default to 0.06 below the chain.
     */
    private Location getFlagLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("flag-hang-offset", 0.06D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    /**
     * End rods default to 0.37 below the chain.
     */
    private Location getEndRodLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("end-rod-hang-offset", 0.37D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    /**
     * Pots default to 0.95 below the chain.
     */
    private Location getPotLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("flower-pot-hang-offset", 0.95D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    /**
     * Picks the first air or existing LIGHT block among 11 fixed positions: the lantern's own
     * block, above, below, the four sides, and four diagonals below.
     */
    private BlockKey findLightBlock(Location spawnLocation) {
        World world = spawnLocation.getWorld();
        if (world == null)
            return null;
        int baseX = spawnLocation.getBlockX();
        int baseY = spawnLocation.getBlockY();
        int baseZ = spawnLocation.getBlockZ();
        int[][] offsets = new int[][]{{0, 0, 0}, {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {1, -1, 0}, {-1, -1, 0}, {0, -1, 1}, {0, -1, -1}
            };
        for (int[] offset : offsets) {
            Block candidate = world.getBlockAt(baseX + offset[0], baseY + offset[1], baseZ + offset[2]);
            if (candidate.getType().isAir() || candidate.getType() == Material.LIGHT)
                return BlockKey.fromBlock(candidate);
        }
        return null;
    }

    /**
     * Places a LIGHT block only where there is air or an existing light. Soul lanterns use
     * soul-lantern-light-level (default 10), every other lantern material uses lantern-light-level
     * (default 15), and levels are clamped to 0..15. Physics is skipped when the block is set.
     */
    private void placeLightBlock(ChainLantern lantern, BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null)
            return;
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (!block.getType().isAir() && block.getType() != Material.LIGHT)
            return;
        int configuredLevel = (lantern.material() == Material.SOUL_LANTERN)
            ? this.plugin.getConfig().getInt("soul-lantern-light-level", 10)
            : this.plugin.getConfig().getInt("lantern-light-level", 15);
        int level = Math.max(0, Math.min(15, configuredLevel));
        BlockData data = Material.LIGHT.createBlockData();
        if (data instanceof Levelled levelled) {
            levelled.setLevel(level);
        }
        block.setBlockData(data, false);
    }

    /**
     * Only a block that is still LIGHT is cleared, so a block placed there since is kept.
     */
    private void clearLightBlock(BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null)
            return;
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (block.getType() == Material.LIGHT)
            block.setType(Material.AIR, false);
    }

    private double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Removes the tracked entities, then scans every loaded entity in every world for managed ones
     * tagged with this link id, catching any not in the list. Also forgets the link's render
     * generation.
     */
    private void clearRender(String linkId) {
        List<UUID> ids = this.displaysByLink.getOrDefault(linkId, Collections.emptyList());
        for (UUID uuid : ids) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid())
                entity.remove();
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (!isManagedDisplay(entity))
                    continue;
                String tagged = entity.getPersistentDataContainer().get(this.linkIdKey, PersistentDataType.STRING);
                if (linkId.equals(tagged))
                    entity.remove();
            }
        }
        this.displaysByLink.remove(linkId);
        this.renderGenerationsByLink.remove(linkId);
    }

    /**
     * Clears each recorded light block and forgets the record.
     */
    private void clearLights(String linkId) {
        List<BlockKey> keys = lightBlocksByLink.getOrDefault(linkId, Collections.emptyList());
        for (BlockKey key : keys) {
            clearLightBlock(key);
        }
        lightBlocksByLink.remove(linkId);
    }

    /**
     * Indexes the link by id, by pair key and under both anchors.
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

    private void addPot(ChainPot pot) {
        potsById.put(pot.id(), pot);
        potIdsByLink.computeIfAbsent(pot.linkId(), ignored -> new HashSet<>()).add(pot.id());
    }

    /**
     * Returns a new list, so callers may sort it or remove decorations while iterating. The order
     * follows the HashSet and is not fixed.
     */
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

    private List<ChainPot> getPots(String linkId) {
        Set<String> ids = potIdsByLink.getOrDefault(linkId, Collections.emptySet());
        List<ChainPot> pots = new ArrayList<>(ids.size());
        for (String id : ids) {
            ChainPot pot = potsById.get(id);
            if (pot != null) {
                pots.add(pot);
            }
        }
        return pots;
    }

    /**
     * With the default exclusion radius of 0, only the same segment counts; a radius of 1 also
     * blocks neighbouring segments.
     */
    private boolean hasLanternOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasLanternNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasFlagOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasFlagNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasEndRodOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasEndRodNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
    }

    private boolean hasPotOnSegment(String linkId, int targetSegmentIndex, int segmentCount) {
        return hasPotNearSegment(linkId, targetSegmentIndex, segmentCount, decorationExclusionRadiusSegments());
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

    private boolean hasPotNearSegment(String linkId, int targetSegmentIndex, int segmentCount, int radiusSegments) {
        for (ChainPot pot : getPots(linkId)) {
            int existingIndex = progressToSegmentIndex(pot.progress(), segmentCount);
            if (Math.abs(existingIndex - targetSegmentIndex) <= radiusSegments) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative settings are raised to 0.
     */
    private int decorationExclusionRadiusSegments() {
        return Math.max(0, plugin.getConfig().getInt("decoration-exclusion-radius-segments", 0));
    }

    /**
     * Maps progress to a segment index by flooring progress × count, clamped to 0..count - 1:
     * 0.3125 with 8 segments gives 2, and progress 1.0 gives 8, which is clamped to 7.
     */
    private int progressToSegmentIndex(double progress, int segmentCount) {
        int safeSegmentCount = Math.max(1, segmentCount);
        int index = (int) Math.floor(clamp01(progress) * safeSegmentCount);
        if (index >= safeSegmentCount) {
            index = safeSegmentCount - 1;
        }
        return Math.max(0, index);
    }

    /**
     * Removes the lantern named on the clicked display, drops it at the display, saves, and
     * re-renders its link.
     */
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

    private void removePotByDisplay(Entity clickedDisplay, Player player, boolean dropPot) {
        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String potId = pdc.get(potIdKey, PersistentDataType.STRING);
        if (potId == null) {
            return;
        }

        ChainPot pot = potsById.get(potId);
        if (pot == null) {
            return;
        }

        Location dropLocation = clickedDisplay.getLocation();
        removePot(potId, dropPot, dropLocation);
        saveData();

        ChainLink link = linksById.get(pot.linkId());
        if (link != null) {
            render(link);
        }

        player.sendMessage(message("pot-removed"));
    }

    /**
     * Removes the record, clears its light block and drops one lantern of the stored material if
     * drops are enabled and a location is given. The dropped item cannot be picked up for 10
     * ticks.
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
            dropped.setPickupDelay(10);
        }
    }

    /**
     * Drops the stored banner stack itself, patterns included.
     */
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

    /**
     * Always drops a plain END_ROD item.
     */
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
     * Drops an empty flower pot, plus the plant item when the pot held one.
     */
    private void removePot(String potId, boolean dropPot, Location dropLocation) {
        ChainPot pot = potsById.remove(potId);
        if (pot == null) {
            return;
        }

        Set<String> ids = potIdsByLink.get(pot.linkId());
        if (ids != null) {
            ids.remove(potId);
            if (ids.isEmpty()) {
                potIdsByLink.remove(pot.linkId());
            }
        }

        if (dropPot && dropLocation != null && plugin.getConfig().getBoolean("drop-pot-on-remove", true)) {
            Item droppedPot = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(Material.FLOWER_POT, 1));
            droppedPot.setPickupDelay(10);

            Material plantMaterial = plantMaterialFromPotted(pot.pottedMaterial());
            if (plantMaterial != null) {
                Item droppedPlant = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(plantMaterial, 1));
                droppedPlant.setPickupDelay(10);
            }
        }
    }

    /**
     * Removes the link first, then ends any rides on it and removes its decorations, entities,
     * light blocks and index entries. Decorations are always removed with drop requested, so
     * whether they drop depends on the location and their own drop settings. The chain item drops
     * only when dropChain is set and drop-chain-on-remove allows it.
     */
    private void removeLink(String linkId, boolean dropChain, Location dropLocation) {
        ChainLink link = linksById.remove(linkId);
        if (link == null) {
            return;
        }

        // Riders are released before the link's entities go away.
        finishZiplinesForLink(linkId);

        for (String lanternId : new ArrayList<>(lanternIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeLantern(lanternId, true, dropLocation);
        }

        for (String flagId : new ArrayList<>(flagIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeFlag(flagId, true, dropLocation);
        }

        for (String endRodId : new ArrayList<>(endRodIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeEndRod(endRodId, true, dropLocation);
        }

        for (String potId : new ArrayList<>(potIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removePot(potId, true, dropLocation);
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
     * Ends live rides on the link without an exit boost and deletes every saved session that names
     * the link, including those of players who are offline. The store is written once at the end.
     */
    private void finishZiplinesForLink(String linkId) {
        boolean sessionsChanged = false;

        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            if (!linkId.equals(entry.getValue().linkId)) {
                continue;
            }

            Player player = Bukkit.getPlayer(entry.getKey());
            ziplineRidesByPlayer.remove(entry.getKey());

            if (player != null && player.isOnline()) {
                restoreZiplinePlayer(player, entry.getValue(), false, false);
            }

            sessionsChanged |= savedZiplineSessions.remove(entry.getKey()) != null;
        }

        for (Map.Entry<UUID, ZiplineSession> entry : new ArrayList<>(savedZiplineSessions.entrySet())) {
            if (linkId.equals(entry.getValue().linkId())) {
                savedZiplineSessions.remove(entry.getKey());
                sessionsChanged = true;
            }
        }

        if (sessionsChanged) {
            saveZiplineSessions();
        }

        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    /**
     * Copies the id set because removeLink edits linksByAnchor while this loop runs. Returns the
     * number of links removed.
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

    /**
     * Drops the anchor entry once no link uses it.
     */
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
     * Maps a plant item to its potted block: azalea and flowering azalea map to the _BUSH
     * variants, and anything else maps to POTTED_ plus its name, as long as that material exists
     * and is a block; DANDELION gives POTTED_DANDELION. Returns null otherwise.
     */
    private Material pottedMaterialFor(Material plantMaterial) {
        if (plantMaterial == null) {
            return null;
        }

        Material special = null;
        if (plantMaterial.name().equals("AZALEA")) {
            special = Material.matchMaterial("POTTED_AZALEA_BUSH");
        } else if (plantMaterial.name().equals("FLOWERING_AZALEA")) {
            special = Material.matchMaterial("POTTED_FLOWERING_AZALEA_BUSH");
        }
        if (special != null) {
            return special;
        }

        Material direct = Material.matchMaterial("POTTED_" + plantMaterial.name());
        if (direct != null && direct.isBlock()) {
            return direct;
        }

        return null;
    }

    /**
     * Reverse of pottedMaterialFor: strips POTTED_ and keeps the result only if it is an item, so
     * nothing is dropped for a plant with no item form. An empty pot gives null.
     */
    private Material plantMaterialFromPotted(Material pottedMaterial) {
        if (pottedMaterial == null || pottedMaterial == Material.FLOWER_POT) {
            return null;
        }

        String name = pottedMaterial.name();
        if (name.equals("POTTED_AZALEA_BUSH")) {
            return Material.matchMaterial("AZALEA");
        }
        if (name.equals("POTTED_FLOWERING_AZALEA_BUSH")) {
            return Material.matchMaterial("FLOWERING_AZALEA");
        }
        if (!name.startsWith("POTTED_")) {
            return null;
        }

        Material plant = Material.matchMaterial(name.substring("POTTED_".length()));
        return plant != null && plant.isItem() ? plant : null;
    }

    /**
     * Orders the two keys by BlockKey.compareTo, so selecting A then B and B then A builds the
     * same key.
     */
    private String buildPairKey(BlockKey first, BlockKey second) {
        if (first.compareTo(second) <= 0) {
            return first.asPath() + "|" + second.asPath();
        }
        return second.asPath() + "|" + first.asPath();
    }

    /**
     * Height above the block base where chains attach, default 0.18.
     */
    private double anchorHeight() {
        return plugin.getConfig().getDouble("anchor-height", 0.18D);
    }

    private double horizontalInset() {
        return plugin.getConfig().getDouble("anchor-horizontal-inset", 0.12D);
    }

    /**
     * Float clamp used for the display slope angles.
     */
    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps to 0..1 and is used for every progress value.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Message text is resolved by the plugin.
     */
    public String message(String path) {
        return plugin.message(path);
    }

}
