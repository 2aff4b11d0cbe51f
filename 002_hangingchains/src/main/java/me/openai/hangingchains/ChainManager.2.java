package me.openai.hangingchains;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ChainManager {

    private static final class PreviewState {
        private final List<UUID> displayIds = new ArrayList<>();
        private Location lastStart;
        private Location lastEnd;
        private String lastWorldName;
        private Material lastMaterial;
        private int lastSegmentCount = -1;
        private float lastThickness = -1.0F;
    }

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
            return this.start;
        }

        private Location end() {
            return this.end;
        }

        private Integer segmentIndex() {
            return this.segmentIndex;
        }

        private Integer segmentCount() {
            return this.segmentCount;
        }
    }

    private enum ZiplinePhase {
        ATTACHING,
        RIDING,
        POWERED_LIFT,
        FINISHING
    }

    private final HangingChainsPlugin plugin;
    private final Map<UUID, BlockKey> pendingSelections = new HashMap<>();
    private final Map<UUID, Material> pendingSelectionMaterials = new HashMap<>();
    private final Map<UUID, PreviewState> previewStatesByPlayer = new HashMap<>();
    private int previewTaskId = -1;
    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    private final Map<UUID, Long> ziplineClickTicksByPlayer = new HashMap<>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();

    /**
     * Checks a persisted zipline session before it is trusted again: every double must be finite
     * and inside its clamp, direction must be exactly -1 or 1, and the phase pair must be
     * consistent. With requireKnownLink false, only the session's own fields and age are checked,
     * so a session can be judged before links and worlds exist.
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
        // valueOf throws IllegalArgumentException for an unknown phase name, which is treated the
        // same as any other invalid field instead of propagating.
        try {
            ZiplinePhase phase = ZiplinePhase.valueOf(session.phase());
            ZiplinePhase after = ZiplinePhase.valueOf(session.phaseAfterAttaching());
            // ATTACHING and pullingToStart must agree both ways, and the phase reached after
            // attaching can never be ATTACHING again, so a resumed ride cannot loop in the pull
            // phase.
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
        if (!requireKnownLink) {
            return true;
        }
        ChainLink link = linksById.get(session.linkId());
        return link != null
                && session.worldName().equals(link.first().world())
                && Bukkit.getWorld(session.worldName()) != null;
    }

    /**
     * The configured timeout is clamped to 1 second through 30 days (2,592,000 s), with a default
     * of 86,400 s, one day. A negative age means the stored timestamp is in the future, which also
     * counts as expired.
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
     * Resumes a saved ride shortly after join, by 1 to 40 ticks with a default of 2. The player is
     * looked up again by UUID inside the task because they may have left during the delay.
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
     * Rebuilds a ride from a saved session. Any failed check discards the session through
     * invalidateSavedZipline, which also restores gravity and collision, so a partial resume never
     * leaves the player floating.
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
        if (!this.isZiplineEnabled()
                || !this.isZiplineResumeEnabled()
                || !this.isStoredZiplineSessionValid(session, true)) {
            this.invalidateSavedZipline(player);
            return;
        }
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
        // A powered-lift session is only resumable while a lift target still exists from the saved
        // progress on this link.
        if (session.poweredLift() && this.ziplinePoweredLiftTargetProgress(link, session.progress()) == null) {
            this.invalidateSavedZipline(player);
            return;
        }

        Location first = this.getChainPoint(link, 0.0D);
        Location second = this.getChainPoint(link, 1.0D);
        Location expectedPlayer = this.getChainPoint(link, session.progress());
        if (first == null || second == null || expectedPlayer == null
                || !Objects.equals(world, first.getWorld())
                || !Objects.equals(world, second.getWorld())) {
            this.invalidateSavedZipline(player);
            return;
        }

        Vector sideOffset = new Vector(
                session.sideOffsetX(),
                session.sideOffsetY(),
                session.sideOffsetZ());
        double linkLength = first.distance(second);
        // The chain length is approximated with 12 samples along the curve, not the straight
        // distance, so speed along the sag matches the rendered chain.
        double chainLength =
                this.approximateChainLength(first, second, linkLength, 12);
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
        // The constructor already takes most of these values, but the fields are set again here so
        // the ride mirrors the saved state exactly before the checks below use it.
        ride.direction = session.direction();
        ride.phase = savedPhase;
        ride.pullingToStart = savedPhase == ZiplinePhase.ATTACHING
                && session.pullingToStart();
        ride.pullTicks = session.pullTicks();
        ride.railTicks = session.railTicks();
        ride.finishingTicks = session.finishingTicks();
        ride.finishingStartDistance = session.finishingStartDistance();
        ride.previousFinishingDistance = session.previousFinishingDistance();
        ride.finishingStallTicks = session.finishingStallTicks();
        // The finishing target is recomputed rather than restored, and the extended timeout starts
        // fresh on each resume.
        ride.cachedFinishingTarget = null;
        ride.finishingCorrectionVelocity = new Vector(
                session.finishingCorrectionVelocityX(),
                session.finishingCorrectionVelocityY(),
                session.finishingCorrectionVelocityZ());
        ride.finishingTimeoutExtended = false;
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
        // Speed is carried over only for the moving phases, and values of 1e-6 or less count as
        // stopped.
        ride.resumeSpeedPending = (savedPhase == ZiplinePhase.RIDING
                || savedPhase == ZiplinePhase.POWERED_LIFT)
                && session.currentSpeed() > 1.0E-6D;
        ride.resumeHoldTicks = 1;
        ride.sessionCreatedAtMillis = session.createdAtMillis();

        Location expectedFeet = this.ziplinePlayerTarget(expectedPlayer, ride);
        Location current = player.getLocation();
        double resumeMaxDistance = Math.max(0.5D,
                Math.min(16.0D,
                        plugin.getConfig().getDouble(
                                "zipline-resume-max-distance",
                                4.0D)));
        // The player must still be in the same world and within the clamped resume distance, 0.5
        // to 16 blocks with a default of 4. For example, at the default a player 4.1 blocks from
        // the expected feet point fails, since 16.81 > 16.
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
        // Near an endpoint the body-space check is skipped, because the anchor blocks themselves
        // would overlap the player box there.
        boolean endpointExempt = this.isZiplineEndpointSkipped(
                ride.progress,
                this.ziplineBlockCheckEndpointSkip());
        if (!world.getWorldBorder().isInside(expectedFeet)
                || !this.isZiplineRidePointClear(
                        ride,
                        ride.progress,
                        expectedPlayer,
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
        // Every resume restarts in ATTACHING with reconnectAttaching set, so the player is pulled
        // back onto the chain first. The saved phase is continued afterwards through
        // phaseAfterAttaching.
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
        ride.phase = ZiplinePhase.ATTACHING;
        ride.pullingToStart = true;
        ride.pullTicks = 0;
        ride.previousPullDistance = -1.0D;
        ride.pullStallTicks = 0;
        ride.reconnectAttaching = true;
        // This is recomputed from resumePhase because the phase was just forced to ATTACHING.
        // Speed is restored only if the ride will continue moving once attached.
        ride.resumeSpeedPending = (resumePhase == ZiplinePhase.RIDING
                || resumePhase == ZiplinePhase.POWERED_LIFT)
                && session.currentSpeed() > 1.0E-6D;
        ride.resumeHoldTicks = 1;
        player.setGravity(false);
        if (plugin.getConfig().getBoolean(
                "zipline-disable-collision",
                true)) {
            player.setCollidable(false);
        }
        // The ride is registered only after every check has passed, and the updater is started
        // afterwards so the first tick sees it.
        this.ziplineRidesByPlayer.put(playerId, ride);
        this.startZiplineUpdater();
    }

    /**
     * Drops both the live ride and the stored session, then returns the player to normal physics
     * with zeroed velocity and fall distance, so they take no fall damage from the aborted ride.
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

    public void handleRedstonePowerChange() {
        this.dropDecorationsFromPoweredChains(true);
    }

    /**
     * With stopIfEmpty false, the caller is iterating selections and stops the updater itself
     * afterwards.
     */
    private void removePendingSelection(UUID playerId, boolean stopIfEmpty) {
        this.pendingSelections.remove(playerId);
        this.pendingSelectionMaterials.remove(playerId);
        this.clearPreview(playerId);
        if (stopIfEmpty && this.pendingSelections.isEmpty()) {
            this.stopPreviewUpdater();
        }
    }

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

        // The interval has a floor of 1 tick, because the scheduler cannot repeat at 0. A
        // previewTaskId of -1 means no task is running.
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

        // The loop iterates over a copy because removePendingSelection changes the map during the
        // loop.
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

        World world = Bukkit.getWorld(first.world());
        if (world == null || !Objects.equals(world, player.getWorld())) {
            this.removePendingSelection(playerId, true);
            return;
        }
        if (!this.isValidAnchor(world, first)) {
            this.removePendingSelection(playerId, true);
            player.sendMessage(this.message("selection-cleared"));
            return;
        }

        // The anchor point is taken on the face of the first block toward the preview end, so it
        // moves as the player looks around.
        Block firstBlock = world.getBlockAt(first.x(), first.y(), first.z());
        Location end = this.getPreviewEnd(player);
        Location start = this.computeAnchor(
                firstBlock,
                end.toVector().subtract(firstBlock.getLocation().toVector()));

        double distance = start.distance(end);
        // The preview limits default to a cheaper version of the final chain: at most 2 minimum
        // segments, at most 32 maximum segments, and 60% of the placement density. For example,
        // with the default 1.25 per block the density is 0.75, so a 10-block span gives ceil(7.5)
        // = 8 segments.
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

        Material material = this.pendingSelectionMaterials.getOrDefault(playerId, this.defaultChainMaterial());
        float thickness = (float) Math.max(0.08D, Math.min(1.0D, this.plugin.getConfig().getDouble("preview-segment-thickness", this.plugin.getConfig().getDouble("segment-thickness", 0.82D))));
        PreviewState state = this.previewStatesByPlayer.get(playerId);
        // An unchanged preview is skipped so that displays are not rebuilt every tick. The count
        // compared here is the one before the endpoint gap is applied, and the state stored below
        // records the count after the gap.
        if (this.canSkipPreviewUpdate(state, world, start, end, material, segmentCount, thickness)) {
            return;
        }

        List<Location> points = this.buildCurvePoints(start, end, distance, segmentCount);
        this.applyEndpointGap(points);
        // applyEndpointGap can remove points, so the count is taken again from the list itself.
        segmentCount = points.size() - 1;
        if (segmentCount <= 0) {
            this.clearPreview(playerId);
            return;
        }

        List<VisualPiece> visualPieces = this.buildVisualPieces(points, this.previewVisualMaxSegmentLength(), false);
        state = this.previewStatesByPlayer.computeIfAbsent(playerId, ignored -> new PreviewState());
        // Existing displays are moved instead of respawned only when the piece count, world and
        // material all match and every entity still exists in that world.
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

        if (!canReuse) {
            this.clearPreview(playerId);
            state = new PreviewState();
            this.previewStatesByPlayer.put(playerId, state);
            BlockData chainBlock = this.createChainBlockData(material);
            // Preview displays are tagged with a per-player id, which keeps them separate from
            // real chain displays.
            String previewId = "preview-" + playerId.toString();
            for (VisualPiece visualPiece : visualPieces) {
                UUID displayId = this.spawnChainDisplay(
                        world,
                        visualPiece.start(),
                        visualPiece.end(),
                        chainBlock,
                        previewId,
                        "preview_segment",
                        null,
                        null,
                        null,
                        thickness);
                // A display that failed to spawn is left out of the list, so the next tick sees a
                // size mismatch and respawns everything.
                if (displayId != null) {
                    state.displayIds.add(displayId);
                }
            }
        } else {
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

        this.rememberPreviewState(state, world, start, end, material, segmentCount, thickness);
    }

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
        // The movement threshold defaults to 0.03 blocks and is compared as squared distances to
        // avoid square roots. Setting it to 0 skips only exact repeats.
        double threshold = Math.max(0.0D, this.plugin.getConfig().getDouble("preview-min-update-distance", 0.03D));
        double thresholdSquared = threshold * threshold;
        return state.lastStart.distanceSquared(start) <= thresholdSquared
                && state.lastEnd.distanceSquared(end) <= thresholdSquared;
    }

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
        // Both locations are cloned so that later changes to the caller's Location objects cannot
        // alter the remembered state.
        state.lastStart = start.clone();
        state.lastEnd = end.clone();
        state.lastMaterial = material;
        state.lastSegmentCount = segmentCount;
        state.lastThickness = thickness;
    }

    private Location getPreviewEnd(Player player) {
        Location eye = player.getEyeLocation();
        Vector forward = eye.getDirection();
        // A near-zero look vector is replaced with +Z, because normalizing it would produce NaN.
        if (forward.lengthSquared() <= 1.0E-6D) {
            forward = new Vector(0.0D, 0.0D, 1.0D);
        } else {
            forward.normalize();
        }

        double forwardOffset = this.plugin.getConfig().getDouble("preview-forward-offset", 0.45D);
        double downOffset = this.plugin.getConfig().getDouble("preview-down-offset", 0.35D);
        return eye.clone().add(forward.multiply(forwardOffset)).subtract(0.0D, downOffset, 0.0D);
    }

    /**
     * Removes the state before despawning, so a later update always starts from a fresh
     * PreviewState.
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

    private void clearAllPreviews() {
        for (UUID playerId : new ArrayList<>(this.previewStatesByPlayer.keySet())) {
            this.clearPreview(playerId);
        }
    }
}
