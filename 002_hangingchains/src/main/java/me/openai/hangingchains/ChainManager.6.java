package me.openai.hangingchains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class ChainManager {

    private final HangingChainsPlugin plugin;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;
    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<>();
    private final Map<UUID, Long> ziplineClickTicksByPlayer = new HashMap<>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<>();

    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();

    private enum ZiplinePhase {
        ATTACHING,
        RIDING,
        POWERED_LIFT,
        FINISHING
    }

    /**
     * Returns true once the pull is over and the ride has moved to its rail phase. Returns false
     * while still pulling, or after the reconnect path has ended the ride.
     */
    private boolean tickZiplinePull(Player player, ZiplineRide ride) {
        // A reconnecting ride has its own pull logic and never falls through to the normal start
        // pull below.
        if (ride.reconnectAttaching) {
            return tickZiplineReconnectPull(player, ride);
        }

        // With pulling disabled the ride enters its rail phase at once and skips
        // stabilizeZiplineStart, so neither the snap nor the velocity reset happens.
        if (!plugin.getConfig().getBoolean("zipline-pull-to-click-enabled", true)) {
            ride.pullingToStart = false;
            ride.phase = ride.poweredLift ? ZiplinePhase.POWERED_LIFT : ZiplinePhase.RIDING;
            return true;
        }

        Location chainPoint = curvePoint(ride.start, ride.end, ride.progress, ride.distance);
        Location target = ziplinePlayerTarget(chainPoint, ride);
        Vector delta = target.toVector().subtract(player.getLocation().toVector());
        double distance = delta.length();
        double startDistance = Math.max(0.05D, Math.min(1.20D, plugin.getConfig().getDouble("zipline-pull-start-distance", 0.38D)));
        int maxTicks = Math.max(1, Math.min(80, plugin.getConfig().getInt("zipline-pull-max-ticks", 20)));
        // Hitting the tick cap also ends the pull even when the player is still far away. The snap
        // in stabilizeZiplineStart only closes gaps up to its maximum snap distance.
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
        // The pull is proportional to the remaining offset and then capped at the smaller of pull
        // speed and max velocity. For example, an offset of 2 blocks at strength 0.78 gives 1.56,
        // which is scaled down to 0.92.
        Vector velocity = delta.multiply(strength);
        double velocityLength = velocity.length();
        double allowedLength = Math.min(pullSpeed, maxVelocity);
        // The 1e-6 guard keeps the rescale from dividing by a near-zero length.
        if (velocityLength > allowedLength && velocityLength > 1.0e-6D) {
            velocity.multiply(allowedLength / velocityLength);
        }
        ride.currentSpeed = velocity.length();
        player.setVelocity(velocity);
        return false;
    }

    private void stabilizeZiplineStart(Player player, ZiplineRide ride, Location target) {
        ride.railTicks = 0;
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        if (!plugin.getConfig().getBoolean("zipline-start-snap-enabled", true)) {
            return;
        }
        Location current = player.getLocation();
        // Positions in different worlds cannot be compared by distance, so no snap is attempted
        // across worlds.
        if (!Objects.equals(current.getWorld(), target.getWorld())) {
            return;
        }
        double maxSnapDistance = Math.max(0.0D, Math.min(3.0D, plugin.getConfig().getDouble("zipline-start-snap-max-distance", 1.25D)));
        if (current.distanceSquared(target) > maxSnapDistance * maxSnapDistance) {
            return;
        }
        Location snap = target.clone();
        // The snap keeps the player's own view direction and only moves the position.
        snap.setYaw(current.getYaw());
        snap.setPitch(current.getPitch());
        teleportInternally(player, snap);
        // Velocity and fall distance are cleared again after the teleport, so the move does not
        // leave residual motion or fall damage.
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
    }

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
        double pullStallDistance = Math.max(startDistance, Math.min(1.0D, startDistance * 3.0D));
        // A stall needs all four conditions: a previous sample exists (it is negative before the
        // first one), progress since the last tick is under epsilon, the player is within three
        // times the start distance (capped at 1 block, never below the start distance), and speed
        // is at most 0.08 blocks per tick (0.0064 squared).
        boolean pullStalled = ride.previousPullDistance >= 0.0D
                && ride.previousPullDistance - distance < pullEpsilon
                && distance <= pullStallDistance
                && player.getVelocity().lengthSquared() <= 0.0064D;
        ride.pullStallTicks = pullStalled ? ride.pullStallTicks + 1 : 0;
        ride.previousPullDistance = distance;
        // Eight consecutive stalled ticks count as attached. Any tick that is not stalled resets
        // the counter to zero.
        if (ride.pullStallTicks >= 8) {
            ride.pullingToStart = false;
            completeZiplineReconnectAttaching(player, ride);
            return true;
        }

        // A reconnect pull gets four times the normal tick budget, for example 80 ticks with the
        // default 20. When the budget runs out the ride ends with no exit boost instead of forcing
        // an attach.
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
        if (velocityLength > allowedLength && velocityLength > 1.0e-6D) {
            desiredVelocity.multiply(allowedLength / velocityLength);
        }
        double smoothing = Math.max(0.10D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-finish-velocity-smoothing", 0.25D)));
        // Blends the current velocity toward the desired one by the smoothing fraction instead of
        // replacing it. For example, with smoothing 0.25, current (0,0,0) and desired (0.8,0,0),
        // the result is (0.2,0,0).
        Vector velocity = player.getVelocity().clone().add(desiredVelocity.subtract(player.getVelocity()).multiply(smoothing));
        // Capped by the remaining distance as well, so a single tick can never carry the player
        // past the target point.
        limitVectorLength(velocity, Math.min(allowedLength, distance));
        ride.currentSpeed = velocity.length();
        player.setVelocity(velocity);
        return false;
    }

    private void completeZiplineReconnectAttaching(Player player, ZiplineRide ride) {
        ride.railTicks = 0;
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        // The phase saved before reattaching is resumed. A resumed finish restarts toward the
        // point at targetProgress rather than the current progress.
        ride.phase = ride.phaseAfterAttaching;
        ride.reconnectAttaching = false;
        if (ride.phase == ZiplinePhase.FINISHING) {
            Location chainPoint = curvePoint(ride.start, ride.end, ride.targetProgress, ride.distance);
            beginZiplineFinishing(player, ride, ziplinePlayerTarget(chainPoint, ride));
        }
    }

    private double ziplineStartSpeedMultiplier(int railTicks) {
        int rampTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-speed-ramp-ticks", 7)));
        if (rampTicks <= 0) {
            return 1.0D;
        }
        double minMultiplier = Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-start-speed-ramp-min", 0.35D)));
        double progress = clamp01((double) Math.max(0, railTicks) / (double) rampTicks);
        // Rises linearly from the minimum to 1 across the ramp. For example, min 0.35 with 7 ramp
        // ticks gives 0.35 + 0.65 × 3/7 ≈ 0.63 at tick 3.
        return minMultiplier + ((1.0D - minMultiplier) * progress);
    }

    private double ziplineStartCorrectionMultiplier(int railTicks) {
        int stabilizeTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-stabilize-ticks", 8)));
        // Once past the stabilize window, correction runs at full strength. Within the window it
        // scales up from the configured minimum, which may be 0.
        if (stabilizeTicks <= 0 || railTicks > stabilizeTicks) {
            return 1.0D;
        }
        double minMultiplier = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-start-correction-multiplier", 0.25D)));
        double progress = clamp01((double) Math.max(0, railTicks) / (double) stabilizeTicks);
        return minMultiplier + ((1.0D - minMultiplier) * progress);
    }

    private Vector ziplineRailVelocity(Player player, ZiplineRide ride, Location target, double baseSpeed) {
        Vector tangent = curveTangent(ride.start, ride.end, ride.progress, ride.distance);
        // Falls back to the straight start-to-end direction, then to straight down, so normalize()
        // never runs on a zero vector.
        if (tangent.lengthSquared() <= 1.0e-6D) {
            tangent = ride.end.toVector().subtract(ride.start.toVector());
        }
        if (tangent.lengthSquared() <= 1.0e-6D) {
            tangent = new Vector(0.0D, -1.0D, 0.0D);
        }
        // ride.direction flips the tangent for travel toward the start. It is assumed to be ±1.
        tangent.normalize().multiply(ride.direction);
        Vector velocity = tangent.clone().multiply(baseSpeed);

        Vector delta = target.toVector().subtract(player.getLocation().toVector());
        double correctionStrength = Math.max(0.0D, Math.min(0.60D, plugin.getConfig().getDouble("zipline-correction-strength", 0.16D)));
        double maxCorrection = Math.max(0.02D, Math.min(0.80D, plugin.getConfig().getDouble("zipline-max-correction-velocity", 0.22D)));
        double deadzone = Math.max(0.0D, Math.min(0.25D, plugin.getConfig().getDouble("zipline-correction-deadzone", 0.04D)));
        double startCorrectionMultiplier = ziplineStartCorrectionMultiplier(ride.railTicks);
        correctionStrength *= startCorrectionMultiplier;
        maxCorrection *= startCorrectionMultiplier;
        // Offsets inside the deadzone get no correction, which avoids jitter around the target.
        if (delta.lengthSquared() > deadzone * deadzone) {
            Vector correction = delta.multiply(correctionStrength);
            double correctionLength = correction.length();
            if (correctionLength > maxCorrection && correctionLength > 1.0e-6D) {
                correction.multiply(maxCorrection / correctionLength);
            }
            velocity.add(correction);
        }

        // The cap is never below baseSpeed + 0.10, so the rail speed itself is never clipped by a
        // low configured maximum.
        double maxVelocity = Math.max(baseSpeed + 0.10D, Math.min(3.0D, plugin.getConfig().getDouble(ride.poweredLift ? "zipline-powered-lift-max-velocity" : "zipline-max-velocity", ride.poweredLift ? 0.70D : 0.85D)));
        int stabilizeTicks = Math.max(0, Math.min(40, plugin.getConfig().getInt("zipline-start-stabilize-ticks", 8)));
        if (stabilizeTicks > 0 && ride.railTicks <= stabilizeTicks) {
            // During the first stabilize ticks, speed is further limited to the start maximum,
            // which itself never exceeds the normal cap.
            double startMaxVelocity = Math.max(0.05D, Math.min(maxVelocity, plugin.getConfig().getDouble("zipline-start-max-velocity", 0.55D)));
            maxVelocity = Math.min(maxVelocity, startMaxVelocity);
        }
        double length = velocity.length();
        if (length > maxVelocity && length > 1.0e-6D) {
            velocity.multiply(maxVelocity / length);
        }
        return velocity;
    }

    private void stabilizeZiplineFinish(Player player, ZiplineRide ride, Location target) {
        player.setFallDistance(0.0F);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        ride.finishingCorrectionVelocity.zero();
    }

    private boolean shouldApplyZiplineExitBoost() {
        return plugin.getConfig().getBoolean("zipline-exit-boost-enabled", false);
    }

    private void finishAllZiplines(boolean applyExitBoost) {
        boolean sessionsChanged = false;
        // Iterates over a copy because the ride map is cleared after the loop and restoring can
        // touch the same state.
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                restoreZiplinePlayer(player, entry.getValue(), applyExitBoost, true);
            }
            // Finished rides drop their saved sessions, and the file is written only if something
            // was actually removed.
            sessionsChanged |= savedZiplineSessions.remove(entry.getKey()) != null;
        }
        ziplineRidesByPlayer.clear();
        ziplineClickTicksByPlayer.clear();
        if (sessionsChanged) {
            saveZiplineSessions();
        }
        stopZiplineUpdater();
    }

    private void pauseAllZiplinesForShutdown() {
        boolean changed = false;
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<>(ziplineRidesByPlayer.entrySet())) {
            // On shutdown each ride is snapshotted for resuming later. The player is restored
            // without an exit boost.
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

    private void finishZipline(Player player, ZiplineRide ride, boolean applyExitBoost) {
        UUID playerId = player.getUniqueId();
        ziplineRidesByPlayer.remove(playerId);
        deleteZiplineSession(playerId, true);
        restoreZiplinePlayer(player, ride, applyExitBoost, true);
        // The updater stops only when no other rides remain.
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    private void restoreZiplinePlayer(Player player, ZiplineRide ride, boolean applyExitBoost, boolean allowExitBoost) {
        player.setFallDistance(0.0F);
        // Without a ride record, gravity and collision fall back to enabled.
        if (ride != null) {
            player.setGravity(ride.previousGravity);
            player.setCollidable(ride.previousCollidable);
        } else {
            player.setGravity(true);
            player.setCollidable(true);
        }
        if (applyExitBoost && allowExitBoost && ride != null) {
            Vector tangent = curveTangent(ride.start, ride.end, ride.targetProgress, ride.distance);
            if (tangent.lengthSquared() > 1.0e-6D) {
                tangent.normalize().multiply(ride.direction);
                double boost = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("zipline-exit-boost", 0.18D)));
                double upBoost = Math.max(0.0D, Math.min(0.6D, plugin.getConfig().getDouble("zipline-exit-up-boost", 0.04D)));
                // The vertical part uses only the upward component of the tangent, scaled by the
                // boost, plus a fixed lift. A downhill exit therefore never pushes the player
                // down.
                player.setVelocity(tangent.multiply(boost).setY(Math.max(tangent.getY(), 0.0D) * boost + upBoost));
            }
        } else {
            player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        }
    }

    private double approximateChainLength(Location start, Location end, double distance, int samples) {
        // Samples are clamped to 2–32 chords. The result is at least 1 so callers can divide by
        // it.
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
                // If a point cannot be resolved, the length measured so far is returned.
                return Math.max(1.0D, length);
            }
            length += previous.distance(next);
            previous = next;
        }
        return Math.max(1.0D, length);
    }

    public void handleLanternPlacement(Player player, Entity clickedDisplay, ItemStack usedItem) {
        if (!isManagedDisplay(clickedDisplay)) {
            return;
        }

        PersistentDataContainer pdc = clickedDisplay.getPersistentDataContainer();
        String displayType = pdc.get(displayTypeKey, PersistentDataType.STRING);
        if (!"segment".equals(displayType)) {
            return;
        }

        Material lanternMaterial = usedItem.getType();
        if (!SUPPORTED_LANTERN_MATERIALS.contains(lanternMaterial)) {
            return;
        }

        String linkId = pdc.get(linkIdKey, PersistentDataType.STRING);
        Integer segmentIndex = pdc.get(segmentIndexKey, PersistentDataType.INTEGER);
        Integer segmentCount = pdc.get(segmentCountKey, PersistentDataType.INTEGER);
        // Display tags that are missing or invalid are ignored silently. A count below 1 would
        // make the progress division meaningless.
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

        // A segment holds at most one decoration of any kind, including another lantern.
        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount)
                || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)
                || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // Places the lantern at the middle of the clicked segment. For example, index 2 of 5 gives
        // (2.5)/5 = 0.5.
        double progress = Math.max(0.0D, Math.min(1.0D, (segmentIndex + 0.5D) / segmentCount));
        Location lanternLocation = getLanternLocation(link, progress);
        if (lanternLocation == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        double minSpacing = Math.max(0.0D, plugin.getConfig().getDouble("lantern-min-spacing", 1.5D));
        for (ChainLantern existing : getLanterns(link.id())) {
            Location existingLocation = getLanternLocation(link, existing.progress());
            if (existingLocation != null && existingLocation.distanceSquared(lanternLocation) < (minSpacing * minSpacing)) {
                player.sendMessage(message("lantern-too-close"));
                return;
            }
        }

        BlockKey lightBlock = findLightBlock(lanternLocation);
        if (lightBlock == null) {
            player.sendMessage(message("lantern-place-failed"));
            return;
        }

        // The item is consumed only after every check has passed, so a failed placement costs
        // nothing. Creative players never consume items.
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

        if (hasLanternOnSegment(link.id(), segmentIndex, segmentCount)
                || hasFlagOnSegment(link.id(), segmentIndex, segmentCount)
                || hasEndRodOnSegment(link.id(), segmentIndex, segmentCount)
                || hasPotOnSegment(link.id(), segmentIndex, segmentCount)) {
            player.sendMessage(message("mixed-decorations-not-allowed"));
            return;
        }

        // In flag placement the item is consumed before the record is built. savedItem is cloned
        // from the stack after that decrement and then set to an amount of 1.
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (usedItem.getAmount() < 1) {
                return;
            }
            usedItem.setAmount(usedItem.getAmount() - 1);
        }

        double progress = Math.max(0.0D, Math.min(1.0D, (segmentIndex + 0.5D) / segmentCount));
        // A copy with an amount of 1 is stored, so later changes to the held stack do not affect
        // the saved flag.
        ItemStack savedItem = usedItem.clone();
        savedItem.setAmount(1);
        ChainFlag flag = new ChainFlag(UUID.randomUUID().toString(), link.id(), progress, savedItem);
        addFlag(flag);
        saveData();
        render(link);
        player.sendMessage(message("flag-created"));
    }

}
