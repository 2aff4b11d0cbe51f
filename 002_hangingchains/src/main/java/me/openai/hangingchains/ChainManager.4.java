package me.openai.hangingchains;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ChainManager {

    private final HangingChainsPlugin plugin;
    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();
    private int ziplineTaskId = -1;

    private int poweredDecorationDropTaskId = -1;

    private enum ZiplinePhase {
        ATTACHING,
        RIDING,
        POWERED_LIFT,
        FINISHING
    }

    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<String, Set<String>> lanternIdsByLink = new HashMap<>();
    private final Map<String, Set<String>> flagIdsByLink = new HashMap<>();
    private final Map<String, Set<String>> endRodIdsByLink = new HashMap<>();
    private final Map<String, Set<String>> potIdsByLink = new HashMap<>();

    private int ziplinePoweredLiftRedstoneRadiusZ() {
        return configuredZiplinePoweredLiftRedstoneRadius("zipline-powered-lift-redstone-radius-z");
    }

    private int configuredZiplinePoweredLiftRedstoneRadius(String key) {
        int fallback = plugin.getConfig().getInt("zipline-powered-lift-redstone-radius", 5);
        // Radius is clamped to 0..16; the shared key gives the default when the per-axis key is
        // absent.
        return Math.max(0, Math.min(16, plugin.getConfig().getInt(key, fallback)));
    }

    private boolean ziplinePoweredLiftCanChooseDirection(ChainLink link) {
        if (!plugin.getConfig().getBoolean("zipline-powered-lift-enabled", true)) {
            return false;
        }

        Block firstBlock = blockFromKey(link.first());
        Block secondBlock = blockFromKey(link.second());
        if (firstBlock == null || secondBlock == null) {
            return false;
        }

        // Choosing direction by look needs power near both anchors; with power near only one, the
        // locked target rule applies.
        return hasRedstonePowerNear(firstBlock) && hasRedstonePowerNear(secondBlock);
    }

    /**
     * When both anchors are powered, the mode decides the target: null disables the lift, NEAREST
     * picks the closer end by progress, LOWER picks the lower end, and any other value, including
     * the default, picks the higher end. Ties go to the first end.
     */
    private Double ziplinePoweredLiftConflictTarget(Location start, Location end, double startProgress) {
        String mode = plugin.getConfig().getString("zipline-powered-lift-conflict-mode", "HIGHER_POWERED_ANCHOR");
        mode = mode == null ? "HIGHER_POWERED_ANCHOR" : mode.trim().toUpperCase(Locale.ROOT).replace('-', '_');

        if ("DISABLED_WHEN_BOTH_POWERED".equals(mode)) {
            return null;
        }
        if ("NEAREST_POWERED_ANCHOR".equals(mode)) {
            return startProgress <= 0.5D ? 0.0D : 1.0D;
        }
        if ("LOWER_POWERED_ANCHOR".equals(mode)) {
            return start.getY() <= end.getY() ? 0.0D : 1.0D;
        }

        return start.getY() >= end.getY() ? 0.0D : 1.0D;
    }

    private double ziplinePoweredLiftSpeed() {
        return Math.max(
                0.02D,
                Math.min(2.0D, plugin.getConfig().getDouble("zipline-powered-lift-speed-blocks-per-tick", 0.50D))
        );
    }

    private double ziplinePoweredLiftLookDirectionTargetProgress(
            ChainLink link,
            Player player,
            double startProgress,
            double previousTarget,
            boolean keepPreviousIfNeutral
    ) {
        Location start = getChainPoint(link, 0.0D);
        Location end = getChainPoint(link, 1.0D);

        if (start == null || end == null || !Objects.equals(start.getWorld(), end.getWorld())) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }

        Vector chainDirection = end.toVector().subtract(start.toVector());
        chainDirection.setY(0.0D);
        // On a vertical chain the horizontal direction vanishes, so the full 3D direction is used
        // instead; if that is also near zero, the ends coincide.
        if (chainDirection.lengthSquared() <= 0.000001D) {
            chainDirection = end.toVector().subtract(start.toVector());
        }
        if (chainDirection.lengthSquared() <= 0.000001D) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }
        chainDirection.normalize();

        Vector looking = player.getEyeLocation().getDirection();
        looking.setY(0.0D);
        if (looking.lengthSquared() <= 0.000001D) {
            return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
        }
        looking.normalize();

        double deadzone = Math.max(0.0D, Math.min(0.95D, plugin.getConfig().getDouble("zipline-powered-lift-look-chain-deadzone", 0.15D)));
        double dot = looking.dot(chainDirection);

        // Looking along the chain by more than the deadzone (a cosine, clamped to 0..0.95) picks
        // the second end; looking against it picks the first; anything between keeps the previous
        // target or falls back to the higher end.
        if (dot > deadzone) {
            return 1.0D;
        }
        if (dot < -deadzone) {
            return 0.0D;
        }
        return keepPreviousIfNeutral ? previousTarget : higherChainEndProgress(link);
    }

    private double higherChainEndProgress(ChainLink link) {
        Location start = getChainPoint(link, 0.0D);
        Location end = getChainPoint(link, 1.0D);
        if (start == null || end == null) {
            return 0.0D;
        }
        return start.getY() >= end.getY() ? 0.0D : 1.0D;
    }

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
        // Changes of 0.001 or less are ignored, so small jitter does not reset railTicks and
        // restart the speed ramp.
        if (Math.abs(target - ride.targetProgress) <= 0.001D) {
            return;
        }

        ride.targetProgress = target;
        ride.direction = ride.targetProgress >= ride.progress ? 1 : -1;
        ride.railTicks = 0;
    }

    private boolean areDecorationsBlockedByPower(ChainLink link) {
        if (!plugin.getConfig().getBoolean("block-decorations-on-powered-chain", true)) {
            return false;
        }
        return isChainPowered(link);
    }

    private boolean isChainPowered(ChainLink link) {
        if (link == null) {
            return false;
        }

        Block firstBlock = blockFromKey(link.first());
        Block secondBlock = blockFromKey(link.second());
        // Only one anchor needs to resolve; hasRedstonePowerNear returns false for a null block.
        if (firstBlock == null && secondBlock == null) {
            return false;
        }
        return hasRedstonePowerNear(firstBlock) || hasRedstonePowerNear(secondBlock);
    }

    private Block blockFromKey(BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null) {
            return null;
        }
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    private boolean hasRedstonePowerNear(Block block) {
        return hasRedstonePowerNear(
                block,
                ziplinePoweredLiftRedstoneRadiusX(),
                ziplinePoweredLiftRedstoneRadiusY(),
                ziplinePoweredLiftRedstoneRadiusZ()
        );
    }

    private boolean hasRedstonePowerNear(Block block, int radiusX, int radiusY, int radiusZ) {
        if (block == null) {
            return false;
        }

        // Scans a (2r+1)^3 box: with the default radius 5 that is 11*11*11 = 1331 blocks per
        // anchor on each check.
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

    private void startPoweredDecorationDropper() {
        // Returns early if the task already runs or dropping is turned off; the task also cancels
        // itself once the setting is turned off.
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

    private void dropDecorationsFromPoweredChains(boolean save) {
        if (!shouldDropDecorationsWhenPowered()) {
            stopPoweredDecorationDropper();
            return;
        }

        boolean changed = false;

        // Iterates over a copy because removal and render may change the link map.
        for (ChainLink link : new ArrayList<>(linksById.values())) {
            if (!isChainPowered(link) || !hasAnyDecoration(link.id())) {
                continue;
            }

            if (removeAllDecorationsFromLink(link, true)) {
                changed = true;
                render(link);
            }
        }

        // Data is saved once per pass, and only when something was actually removed.
        if (changed && save) {
            saveData();
        }
    }

    private boolean hasAnyDecoration(String linkId) {
        return !lanternIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !flagIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !endRodIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty()
                || !potIdsByLink.getOrDefault(linkId, Collections.emptySet()).isEmpty();
    }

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
            // Check the finish stall: a rider who is barely moving, close to the target and not
            // heading backward for "zipline-finish-stall-ticks" consecutive ticks (clamped 3..60)
            // is snapped to the target and finished instead of waiting for a timeout.
            removeEndRod(endRod.id(), dropItems, dropLocation);
        }

        for (ChainPot pot : new ArrayList<>(getPots(linkId))) {
            Location dropLocation = safeDropLocation(getPotLocation(link, pot.progress()), link, pot.progress());
            removePot(pot.id(), dropItems, dropLocation);
        }

        return true;
    }

    /**
     * Falls back from the decoration's own location to a point on the chain, then to the center of
     * the first anchor block; it may still return null.
     */
    private Location safeDropLocation(Location preferred, ChainLink link, double fallbackProgress) {
        if (preferred != null && preferred.getWorld() != null) {
            return preferred;
        }

        Location chain = getChainPoint(link, fallbackProgress);
        if (chain != null && chain.getWorld() != null) {
            return chain;
        }

        Block block = link == null ? null : blockFromKey(link.first());
        if (block != null && block.getWorld() != null) {
            return block.getLocation().add(0.5D, 0.5D, 0.5D);
        }

        return null;
    }

    private double findLowestChainProgress(ChainLink link, int samples) {
        // Samples are clamped to 2..64, and the endpoints are included (samples+1 points). Ties
        // keep the earliest progress.
        int safeSamples = Math.max(2, Math.min(64, samples));
        double bestProgress = 0.0D;
        double bestY = Double.MAX_VALUE;

        // Null points are skipped, so if none resolve, the result is 0.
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

    private void startZiplineUpdater() {
        // Returns early if the task is already running or there is nothing to tick, so at most one
        // updater is ever scheduled.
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

    private void tickZiplines() {
        if (!isZiplineEnabled()) {
            finishAllZiplines(false);
            deleteAllZiplineSessions();
            return;
        }

        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
            return;
        }

        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            ZiplineRide ride = entry.getValue();

            // An offline rider's ride is saved for resume or deleted, then dropped from the active
            // map; the loop iterates over a copy, so removing here is allowed.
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

            player.setGravity(false);
            player.setFallDistance(0.0F);

            if (plugin.getConfig().getBoolean("zipline-disable-collision", true) && player.isCollidable()) {
                player.setCollidable(false);
            }

            // After a resume, the player is held in place for a few ticks before movement
            // restarts.
            if (ride.resumeHoldTicks > 0) {
                ride.resumeHoldTicks--;
                player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
                continue;
            }

            if (ride.pullingToStart) {
                tickZiplinePull(player, ride);
                continue;
            }

            if (ride.phase == ZiplinePhase.FINISHING) {
                tickZiplineFinishing(player, ride);
                continue;
            }

            if (ride.poweredLift && ride.poweredLiftLookDirection) {
                updatePoweredLiftLookDirection(player, link, ride);
            }

            ride.railTicks++;
            maybeDamageZiplineHoe(player, ride);

            double speed;
            // On a resumed ride, the saved speed is used for one tick instead of ramping up again
            // from the start multiplier.
            if (ride.resumeSpeedPending && ride.currentSpeed > 0.000001D) {
                speed = ride.currentSpeed;
                ride.resumeSpeedPending = false;
            } else {
                double targetSpeed = ride.poweredLift ? ziplinePoweredLiftSpeed() : ziplineCurrentSpeed(ride);
                speed = targetSpeed * ziplineStartSpeedMultiplier(ride.railTicks);
            }
            ride.currentSpeed = speed;

            playZiplineRideSound(player, ride, speed);

            // Progress is the fraction of chain length, so speed in blocks per tick is divided by
            // that length. For example, 0.5 blocks/tick on a 20-block chain moves progress by
            // 0.025 per tick.
            double deltaProgress = (speed / ride.chainLength) * ride.direction;
            double nextProgress = ride.progress + deltaProgress;

            // Snap exactly to the target when this step would pass it; that is the only way to
            // enter the finishing phase.
            boolean reachedTarget = ride.direction > 0 ? nextProgress >= ride.targetProgress : nextProgress <= ride.targetProgress;
            ride.progress = reachedTarget ? ride.targetProgress : clamp01(nextProgress);

            Location chainPoint = curvePoint(ride.start, ride.end, ride.progress, ride.distance);

            Location targetPoint = ziplinePlayerTarget(chainPoint, ride);
            if (!isZiplineRidePointClear(ride, ride.progress, chainPoint, targetPoint)) {
                player.sendMessage(message("zipline-blocked"));
                finishZipline(player, ride, false);
                continue;
            }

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

        // The repeating task stops itself once no rides are left; startZiplineUpdater starts it
        // again when needed.
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    private void beginZiplineFinishing(Player player, ZiplineRide ride, Location targetPoint) {
        ride.phase = ZiplinePhase.FINISHING;
        ride.progress = ride.targetProgress;
        ride.finishingTicks = 0;
        ride.finishingStartDistance = player.getLocation().distance(targetPoint);
        ride.previousFinishingDistance = -1.0D;
        ride.finishingStallTicks = 0;
        ride.cachedFinishingTarget = findSafeZiplineFinishTarget(player, ride, targetPoint);
        // Finishing starts from the player's current velocity, capped, so the handoff from riding
        // causes no jump.
        ride.finishingCorrectionVelocity = player.getVelocity().clone();
        limitVectorLength(ride.finishingCorrectionVelocity, ziplineFinishMaxCorrectionSpeed());
        ride.finishingTimeoutExtended = false;
    }

    private void tickZiplineFinishing(Player player, ZiplineRide ride) {
        Location chainPoint = curvePoint(ride.start, ride.end, ride.targetProgress, ride.distance);
        Location rawTargetPoint = ziplinePlayerTarget(chainPoint, ride);

        // Ends the ride if the finish point is in no world or a different world than the player,
        // since the distance math below needs both in one world.
        if (rawTargetPoint.getWorld() == null || !Objects.equals(player.getWorld(), rawTargetPoint.getWorld())) {
            finishZipline(player, ride, false);
            return;
        }

        player.setGravity(false);
        player.setFallDistance(0.0F);

        if (plugin.getConfig().getBoolean("zipline-disable-collision", true) && player.isCollidable()) {
            player.setCollidable(false);
        }

        // A target found when finishing began is reused on every tick, so the player is steered to
        // one fixed safe spot rather than to a point that is recomputed each tick.
        Location targetPoint = ride.cachedFinishingTarget == null ? rawTargetPoint : ride.cachedFinishingTarget;
        Vector delta = targetPoint.toVector().subtract(player.getLocation().toVector());
        double distance = delta.length();
        // The arrival radius is clamped to 0.08..1.25 blocks so a bad config value can neither
        // make arrival impossible nor finish the ride far from the end.
        double arrivalRadius = Math.max(0.08D, Math.min(1.25D, plugin.getConfig().getDouble("zipline-finish-arrival-radius", 0.55D)));

        if (distance <= arrivalRadius) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        if (hasCrossedZiplineFinishPlane(player, ride, targetPoint, distance, arrivalRadius)) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        updateZiplineFinishingStall(player, ride, distance);
        int stallTicks = Math.max(3, Math.min(60, plugin.getConfig().getInt("zipline-finish-stall-ticks", 12)));
        if (ride.finishingStallTicks >= stallTicks) {
            stabilizeZiplineFinish(player, ride, targetPoint);
            finishZipline(player, ride, shouldApplyZiplineExitBoost());
            return;
        }

        ride.finishingTicks++;
        int safetyTimeoutTicks = ziplineFinishingTimeoutTicks(ride);

        // Two-stage timeout: the first expiry either finishes a rider already near the finish area
        // or recomputes the finish target, halves the correction velocity and restarts the tick
        // count; the second expiry, after the grace ticks, always ends the ride.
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
            // Out of grace and still not near the finish area, the ride ends without the exit
            // boost.
            finishZipline(player, ride, false);
            return;
        }

        double maxCorrectionSpeed = ziplineFinishMaxCorrectionSpeed();
        if (ride.finishingTimeoutExtended) {
            maxCorrectionSpeed *= 0.50D;
        }

        double minCorrectionSpeed = Math.max(0.005D, Math.min(maxCorrectionSpeed, plugin.getConfig().getDouble("zipline-finish-min-speed", 0.03D)));
        double strength = Math.max(0.03D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-correction-strength", 0.38D)));
        // Correction speed is distance * strength, held between the min and max speeds and never
        // above the remaining distance, so one tick cannot overshoot. With the defaults, distance
        // 2.0 and strength 0.38 give 0.76, capped by the max correction speed; distance 0.05 gives
        // 0.05 because the min 0.03 is below it but the distance cap still applies.
        double desiredSpeed = Math.min(distance, Math.max(minCorrectionSpeed, Math.min(maxCorrectionSpeed, distance * strength)));

        Vector desiredVelocity = delta.clone().multiply(desiredSpeed / distance);
        double smoothing = Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-velocity-smoothing", 0.25D)));
        // Exponential smoothing toward the desired velocity: with smoothing 0.25, a third of the
        // way... precisely, each tick closes 25% of the gap between current and desired velocity,
        // avoiding sudden jerks.
        ride.finishingCorrectionVelocity.add(desiredVelocity.subtract(ride.finishingCorrectionVelocity).multiply(smoothing));
        limitVectorLength(ride.finishingCorrectionVelocity, Math.min(maxCorrectionSpeed, distance));
        ride.currentSpeed = ride.finishingCorrectionVelocity.length();

        if (ziplineRidesByPlayer.get(player.getUniqueId()) == ride) {
            player.setVelocity(ride.finishingCorrectionVelocity.clone());
        }
    }

    private void updateZiplineFinishingStall(Player player, ZiplineRide ride, double distance) {
        double epsilon = Math.max(0.001D, Math.min(0.10D, plugin.getConfig().getDouble("zipline-finish-stall-epsilon", 0.010D)));
        double maxStallDistance = Math.max(0.20D, Math.min(2.0D, plugin.getConfig().getDouble("zipline-finish-stall-max-distance", 0.80D)));

        Vector velocity = player.getVelocity();
        Vector finishDirection = ziplineFinishTravelDirection(ride);
        // Despite its name, this is true only when the player is nearly still: a squared speed of
        // 0.0064 or less means under 0.08 blocks per tick.
        boolean tryingToAdvance = velocity.lengthSquared() <= 0.0064D;
        boolean notFacingBackward = velocity.dot(finishDirection) >= -0.015D;

        // A stall needs a previous sample, so the first finishing tick (previous distance -1)
        // never counts, and progress under epsilon only counts within maxStallDistance of the
        // target.
        if (ride.previousFinishingDistance >= 0.0D
                && ride.previousFinishingDistance - distance < epsilon
                && distance <= maxStallDistance
                && tryingToAdvance
                && notFacingBackward) {
            ride.finishingStallTicks++;
        } else {
            ride.finishingStallTicks = 0;
        }

        ride.previousFinishingDistance = distance;
    }

}
