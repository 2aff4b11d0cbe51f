package me.openai.hangingchains;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class ChainManager {
    private final HangingChainsPlugin plugin;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;
    private final Map<UUID, BlockKey> pendingSelections = new HashMap<>();
    private final Map<UUID, Material> pendingSelectionMaterials = new HashMap<>();
    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    private final Map<UUID, Long> ziplineClickTicksByPlayer = new HashMap<>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<String, String> pairToId = new HashMap<>();

    public void handleChainPlacement(Player player, Block clickedBlock, ItemStack usedItem) {
        if (!isSupportedAnchor(clickedBlock)) {
            player.sendMessage(message("invalid-anchor"));
            return;
        }
        if (!isSupportedChainItem(usedItem)) {
            return;
        }

        BlockKey clickedKey = BlockKey.fromBlock(clickedBlock);
        // Selection is two clicks: the first click stores the anchor and item type per player, and
        // the second click completes, cancels or rejects the link.
        BlockKey previous = pendingSelections.get(player.getUniqueId());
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

        // Clicking the same anchor twice cancels the selection instead of making a zero-length
        // link.
        if (previous.equals(clickedKey)) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }

        // The stored world may be gone, e.g. unloaded between clicks, so the selection is dropped
        // instead of resolved.
        World previousWorld = Bukkit.getWorld(previous.world());
        if (previousWorld == null) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }

        Block firstBlock = previousWorld.getBlockAt(previous.x(), previous.y(), previous.z());
        // Each anchor point is computed toward the other block, so the link attaches on the facing
        // sides.
        Location firstLocation = computeAnchor(firstBlock, clickedBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location secondLocation = computeAnchor(clickedBlock, firstBlock.getLocation().toVector().subtract(clickedBlock.getLocation().toVector()));
        if (!Objects.equals(firstLocation.getWorld(), secondLocation.getWorld())) {
            clearPendingSelection(player);
            player.sendMessage(message("selection-cleared"));
            return;
        }
        double maxDistance = plugin.getConfig().getDouble("max-distance", 12.0D);
        // Too-far keeps the first point selected, so the player can try another second anchor.
        if (firstLocation.distance(secondLocation) > maxDistance) {
            player.sendMessage(message("too-far"));
            return;
        }

        // The pair key decides whether two anchors are already linked; only a new pair creates a
        // link, and a duplicate also ends the selection.
        String pairKey = buildPairKey(previous, clickedKey);
        if (pairToId.containsKey(pairKey)) {
            player.sendMessage(message("already-exists"));
            clearPendingSelection(player);
            return;
        }

        // Read the material before consuming the item: an emptied stack reports AIR.
        Material chainMaterial = usedItem.getType();
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                clearPendingSelection(player);
                return;
            }
            // Only one item is taken per link, and only outside creative mode.
            usedItem.setAmount(usedItem.getAmount() - 1);
        }
        ChainLink link = new ChainLink(UUID.randomUUID().toString(), previous, clickedKey, chainMaterial);
        // The link is registered and saved before it is rendered, so the display entities always
        // belong to a stored link.
        addLink(link);
        saveData();
        render(link);
        clearPendingSelection(player);
        player.sendMessage(message("link-created"));
    }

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

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!"segment".equals(displayType)) {
            return;
        }
        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        if (linkId == null) {
            return;
        }

        ZiplineRide currentRide = ziplineRidesByPlayer.get(player.getUniqueId());
        // Clicking a chain while already riding is a transfer; clicking the chain being ridden
        // does nothing.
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
        // The cooldown is checked after the cheap rejections, so clicks that would fail anyway do
        // not stamp it.
        if (!checkZiplineClickCooldown(player)) {
            return;
        }

        Location firstPoint = getChainPoint(link, 0.0D);
        Location secondPoint = getChainPoint(link, 1.0D);
        if (firstPoint == null || secondPoint == null || !Objects.equals(firstPoint.getWorld(), player.getWorld())) {
            return;
        }

        // The lowest point is found by sampling 24 positions along the chain; it is the target
        // unless a powered lift applies.
        double downhillTargetProgress = findLowestChainProgress(link, 24);
        double currentClickedProgress = progressFromDisplaySegment(segmentIndex, segmentCount, downhillTargetProgress);
        Double poweredLiftTargetProgress = ziplinePoweredLiftTargetProgress(link, currentClickedProgress);
        boolean poweredLiftTarget = poweredLiftTargetProgress != null;
        boolean poweredLiftLookDirection = poweredLiftTarget && ziplinePoweredLiftCanChooseDirection(link);
        if (poweredLiftLookDirection) {
            poweredLiftTargetProgress = ziplinePoweredLiftLookDirectionTargetProgress(link, player, currentClickedProgress,
                    poweredLiftTargetProgress, false);
        }

        double targetProgress = poweredLiftTarget ? poweredLiftTargetProgress.doubleValue() : downhillTargetProgress;
        Location clickedChainPoint = getChainPoint(link, currentClickedProgress);
        Location targetChainPoint = getChainPoint(link, targetProgress);
        if (clickedChainPoint == null || targetChainPoint == null || !Objects.equals(clickedChainPoint.getWorld(), player.getWorld())) {
            return;
        }

        double yOffset = ziplinePlayerYOffset(player);
        if (transfer && !canZiplineTransferReach(player, clickedChainPoint, yOffset)) {
            player.sendMessage(message("zipline-transfer-too-far"));
            return;
        }

        if (!poweredLiftTarget) {
            double minimumVerticalDrop = Math.max(0.0D, plugin.getConfig().getDouble("zipline-min-vertical-drop", 0.08D));
            // Gravity rides need at least the set drop from the clicked point to the target;
            // negative settings count as zero.
            if (clickedChainPoint.getY() - targetChainPoint.getY() < minimumVerticalDrop) {
                player.sendMessage(message("zipline-no-drop"));
                return;
            }
        }
        // A start within 0.035 of the target counts as already there.
        if (Math.abs(currentClickedProgress - targetProgress) <= 0.035D) {
            player.sendMessage(message(poweredLiftTarget ? "zipline-at-powered-target" : "zipline-at-bottom"));
            return;
        }

        double chainLength = firstPoint.distance(secondPoint);
        double approximateChainLength = approximateChainLength(firstPoint, secondPoint, chainLength, 12);
        Vector initialSideOffset = ziplineInitialSideOffset(
            player,
            firstPoint,
            secondPoint,
            currentClickedProgress,
            chainLength,
            yOffset
        );
        // The optional full-chain check applies to the whole link even when the ride covers only
        // part of it.
        if (plugin.getConfig().getBoolean("zipline-block-check-full-chain", true)
                && !isZiplinePathClear(link, 0.0D, 1.0D, initialSideOffset, yOffset, false)) {
            player.sendMessage(message("zipline-blocked"));
            return;
        }
        if (!isZiplinePathClear(link, currentClickedProgress, targetProgress, initialSideOffset, yOffset, false)) {
            player.sendMessage(message("zipline-blocked"));
            return;
        }
        if (!isZiplinePlayerRideSpaceClear(link, currentClickedProgress, targetProgress, initialSideOffset, yOffset)) {
            player.sendMessage(message("zipline-too-low"));
            return;
        }

        // The previous ride is removed before the new one is stored, and its saved gravity and
        // collision flags carry over, so a transfer restores what the player had before the first
        // ride, not the ride's own overrides.
        ZiplineRide previousRide = ziplineRidesByPlayer.remove(player.getUniqueId());
        boolean previousGravity = previousRide != null ? previousRide.previousGravity : player.hasGravity();
        boolean previousCollidable = previousRide != null ? previousRide.previousCollidable : player.isCollidable();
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
        // A transfer keeps the session's creation time, so the whole chain of rides counts as one
        // session.
        if (previousRide != null) {
            nextRide.sessionCreatedAtMillis = previousRide.sessionCreatedAtMillis;
        }
        ziplineRidesByPlayer.put(player.getUniqueId(), nextRide);
        // Keep an already saved session in sync with the new ride.
        if (savedZiplineSessions.containsKey(player.getUniqueId())) {
            savedZiplineSessions.put(player.getUniqueId(), snapshotZiplineRide(nextRide));
            saveZiplineSessions();
        }
        // Fall distance and velocity are reset before gravity is turned off, so no fall damage or
        // momentum carries into the ride.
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

    private boolean checkZiplineClickCooldown(Player player) {
        // The cooldown is clamped to 0..60 ticks, and 0 turns it off. It is measured in world game
        // time, so it is per world clock and not per real time.
        int cooldownTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-transfer-cooldown-ticks", 8)));
        if (cooldownTicks <= 0) {
            return true;
        }
        long gameTime = player.getWorld().getGameTime();
        UUID playerId = player.getUniqueId();
        Long lastTick = ziplineClickTicksByPlayer.get(playerId);
        // The stamp is written only on a pass, so repeated blocked clicks do not extend the wait.
        if (lastTick != null && gameTime - lastTick < cooldownTicks) {
            return false;
        }
        ziplineClickTicksByPlayer.put(playerId, gameTime);
        return true;
    }

    private boolean canZiplineTransferReach(Player player, Location clickedPoint, double yOffset) {
        // The reach is clamped to 0.5..12 and compared squared, e.g. 5.5 gives a limit of 30.25.
        double maxTransferDistance = Math.max(0.5D, Math.min(12.0D, plugin.getConfig().getDouble("zipline-transfer-max-distance", 5.5D)));
        // The player's feet are raised by the rider offset, so reach is measured from where the
        // player would hang.
        Vector playerAttachPoint = player.getLocation().toVector().add(new Vector(0.0D, yOffset, 0.0D));
        return playerAttachPoint.distanceSquared(clickedPoint.toVector()) <= maxTransferDistance * maxTransferDistance;
    }

    private boolean isZiplinePathClear(ChainLink link,
                                       double startProgress,
                                       double endProgress,
                                       Vector currentSideOffset,
                                       double yOffset,
                                       boolean checkPlayerSpace) {
        if (!plugin.getConfig().getBoolean("zipline-block-check-enabled", true)) {
            return true;
        }
        // Samples are clamped to 2..64; the loop is inclusive, so 18 samples test 19 points from
        // start to end.
        int samples = Math.max(2, Math.min(64, plugin.getConfig().getInt("zipline-block-check-samples", 18)));
        double endpointSkip = ziplineBlockCheckEndpointSkip();
        for (int i = 0; i <= samples; i++) {
            double ratio = (double) i / (double) samples;
            // Progress runs from start to end in either direction, so uphill and downhill rides
            // are sampled the same way.
            double progress = clamp01(startProgress + (endProgress - startProgress) * ratio);
            if (isZiplineEndpointSkipped(progress, endpointSkip)) {
                continue;
            }
            Location point = getChainPoint(link, progress);
            // A point that cannot be resolved counts as blocked.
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
        // The player box is clamped to a radius of 0.1..0.7 and a height of 0.9..2.4.
        double playerRadius = Math.max(0.1D, Math.min(0.7D, plugin.getConfig().getDouble("zipline-low-chain-player-radius", 0.32D)));
        double playerHeight = Math.max(0.9D, Math.min(2.4D, plugin.getConfig().getDouble("zipline-low-chain-player-height", 1.8D)));
        for (int i = 0; i <= samples; i++) {
            double ratio = (double) i / (double) samples;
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

    private boolean isZiplineRidePointClear(ZiplineRide ride,
                                            double progress,
                                            Location chainPoint,
                                            Location rideTarget) {
        // Player space is checked here only when both the player-space and the strict settings are
        // on.
        return isZiplineRidePointClear(ride, progress, chainPoint, rideTarget, shouldStrictlyCheckZiplinePlayerSpace());
    }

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

        // The chain radius is clamped to 0..0.6; 0 tests only the centre point.
        double chainRadius = Math.max(0.0D, Math.min(0.6D, plugin.getConfig().getDouble("zipline-block-check-radius", 0.18D)));
        if (!isZiplineLocationClear(chainPoint, chainRadius, true)) {
            return false;
        }

        if (!checkPlayerSpace || !plugin.getConfig().getBoolean("zipline-block-check-player-space", true)) {
            return true;
        }
        double playerRadius = Math.max(0.1D, Math.min(0.7D, plugin.getConfig().getDouble("zipline-block-check-player-radius", 0.32D)));
        double playerHeight = Math.max(0.9D, Math.min(2.4D, plugin.getConfig().getDouble("zipline-block-check-player-height", 1.8D)));
        return isZiplinePlayerSpaceClear(rideTarget, playerRadius, playerHeight);
    }

    private Location ziplinePlayerTarget(Location chainPoint, double yOffset, Vector currentSideOffset) {
        Vector sideOffset = currentSideOffset == null ? new Vector(0.0D, 0.0D, 0.0D) : currentSideOffset;
        // The rider hangs yOffset below the chain point, moved by the side offset; a null offset
        // means directly below.
        return chainPoint.clone().add(sideOffset).subtract(0.0D, yOffset, 0.0D);
    }

    private double ziplineBlockCheckEndpointSkip() {
        return Math.max(0.0D, Math.min(0.2D, plugin.getConfig().getDouble("zipline-block-check-endpoint-skip-progress", 0.04D)));
    }

    private boolean isZiplineEndpointSkipped(double progress, double endpointSkip) {
        // A skip of 0.04 ignores progress up to 0.04 and from 0.96, so the anchor blocks
        // themselves never count as blocking; a skip near zero turns this off.
        return endpointSkip > 0.000001D && (progress <= endpointSkip || progress >= 1.0D - endpointSkip);
    }

    private boolean isZiplinePlayerSpaceClear(Location rideTarget, double radius, double height) {
        // The body is sampled at feet, middle and head, e.g. for height 1.8 that is 0.1, 0.9 and
        // 1.7 above the target.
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

    private boolean isZiplineLocationClear(Location location, double radius, boolean includeVertical) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        if (!isZiplinePointClear(location)) {
            return false;
        }
        if (radius <= 0.000001D) {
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
        // Above and below are tested only for the chain itself; body samples test only the four
        // sides.
        if (includeVertical) {
            if (!isZiplinePointClear(location.clone().add(0.0D, radius, 0.0D))) {
                return false;
            }
            return isZiplinePointClear(location.clone().add(0.0D, -radius, 0.0D));
        }
        return true;
    }

    private boolean isZiplinePointClear(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return isZiplineBlockClear(location.getBlock(), location);
    }

    private boolean isZiplineBlockClear(Block block, Location contactPoint) {
        if (block == null) {
            return false;
        }
        Material type = block.getType();
        // Air, passable and ignored soft blocks never block. Other blocks block the whole cell
        // unless precise collision is on.
        if (type.isAir() || block.isPassable() || isZiplineIgnoredSoftBlock(type)) {
            return true;
        }
        if (!plugin.getConfig().getBoolean("zipline-block-check-precise-collision", true)) {
            return false;
        }
        try {
            BoundingBox boundingBox = block.getBoundingBox();
            // A block with no usable box, e.g. a flat one with zero thickness, does not block.
            if (boundingBox == null || isEmptyBoundingBox(boundingBox)) {
                return true;
            }
            return !containsWithTolerance(boundingBox, contactPoint, ziplineBlockCheckCollisionTolerance());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean shouldStrictlyCheckZiplinePlayerSpace() {
        // Both settings default to off here, though the other player-space reads default to on.
        return plugin.getConfig().getBoolean("zipline-block-check-player-space", false)
                && plugin.getConfig().getBoolean("zipline-block-check-player-space-strict", false);
    }

    private double ziplineBlockCheckCollisionTolerance() {
        // The tolerance is clamped to 0..0.08 and widens each box face by that amount.
        return Math.max(0.0D, Math.min(0.08D, plugin.getConfig().getDouble("zipline-block-check-collision-tolerance", 0.01D)));
    }

    private boolean isEmptyBoundingBox(BoundingBox boundingBox) {
        return boundingBox.getMaxX() - boundingBox.getMinX() <= 0.000001D
                || boundingBox.getMaxY() - boundingBox.getMinY() <= 0.000001D
                || boundingBox.getMaxZ() - boundingBox.getMinZ() <= 0.000001D;
    }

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

    private boolean isZiplineIgnoredSoftBlock(Material type) {
        if (!plugin.getConfig().getBoolean("zipline-block-check-ignore-foliage", true)) {
            return false;
        }
        if (Tag.LEAVES.isTagged(type)) {
            return true;
        }
        String name = type.name();
        // Names are matched as substrings, so any material whose name contains one of these words
        // is ignored too.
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

    private double progressFromDisplaySegment(Integer segmentIndex, Integer segmentCount, double fallbackTarget) {
        if (segmentIndex == null || segmentCount == null || segmentCount <= 0) {
            // Without segment tags the ride starts from the end opposite the lowest point, e.g. a
            // low point at 0.3 gives a start of 1.0.
            return fallbackTarget <= 0.5D ? 1.0D : 0.0D;
        }
        // A segment maps to its midpoint, e.g. index 2 of 8 gives (2 + 0.5) / 8 = 0.3125.
        return clamp01((segmentIndex + 0.5D) / segmentCount);
    }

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

        String mode = plugin.getConfig().getString("zipline-powered-lift-mode", "TOP_ANCHOR_UP_BOTH_CHOOSE");
        // The mode is matched without regard to case, with hyphens taken as underscores, e.g.
        // "powered-anchor" matches POWERED_ANCHOR.
        mode = mode == null ? "TOP_ANCHOR_UP_BOTH_CHOOSE" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if ("POWERED_ANCHOR".equals(mode)) {
            // In powered-anchor mode the rider moves toward the only powered end; if both ends are
            // powered, the conflict rule chooses.
            if (firstPowered && !secondPowered) {
                return 0.0D;
            }
            if (secondPowered && !firstPowered) {
                return 1.0D;
            }
            return ziplinePoweredLiftConflictTarget(first, second, currentProgress);
        }

        // Otherwise only a powered upper anchor pulls the rider up.
        double topProgress = first.getY() >= second.getY() ? 0.0D : 1.0D;
        // With the default mode only the higher anchor can lift; equal heights count the first
        // anchor as the top.
        boolean topPowered = topProgress <= 0.5D ? firstPowered : secondPowered;
        return topPowered ? Double.valueOf(topProgress) : null;
    }

    private int ziplinePoweredLiftRedstoneRadiusX() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-x");
    }

    private int ziplinePoweredLiftRedstoneRadiusY() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-y");
    }
}
