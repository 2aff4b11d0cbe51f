package me.openai.hangingchains;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class ChainManager {
    private final HangingChainsPlugin plugin;

    private boolean hasCrossedZiplineFinishPlane(Player player, ZiplineRide ride, Location rawEndpoint,
            double rawEndpointDistance, double arrivalRadius) {
        Vector travelDirection = ziplineFinishTravelDirection(ride);
        double signedDistance = player.getLocation().toVector()
                .subtract(rawEndpoint.toVector())
                .dot(travelDirection);

        // Complete once the player is at (or just short of) the endpoint plane along the travel
        // direction, as long as they are still close to the endpoint.
        double nearbyRadius = Math.max(0.8, Math.min(2.0, arrivalRadius * 2.5));
        // The -0.03 margin lets a player who stops just before the plane still finish. The
        // distance check keeps a player who passed the plane far off to one side from counting as
        // finished.
        return signedDistance >= -0.03 && rawEndpointDistance <= nearbyRadius;
    }

    private Location findSafeZiplineFinishTarget(Player player, ZiplineRide ride, Location rawEndpoint) {
        if (rawEndpoint == null || rawEndpoint.getWorld() == null) return null;
        double maxRadius = ziplineFinishTargetSearchDistance();
        double clearance = Math.max(0.0, Math.min(0.5, plugin.getConfig().getDouble("zipline-finish-release-clearance", 0.15)));
        Vector travelDirection = ziplineFinishTravelDirection(ride);
        Vector retreatDirection = travelDirection.clone().multiply(-1.0);
        // This is the travel direction rotated 90 degrees in the horizontal plane. It falls back
        // to +X when travel is vertical, because the rotated vector is zero then.
        Vector lateralDirection = new Vector(-travelDirection.getZ(), 0.0, travelDirection.getX());
        if (lateralDirection.lengthSquared() <= 1.0E-6) {
            lateralDirection = new Vector(1.0, 0.0, 0.0);
        } else {
            lateralDirection.normalize();
        }

        List<Location> candidates = new ArrayList<>();
        double step = Math.max(0.05, Math.min(0.5, plugin.getConfig().getDouble("zipline-finish-target-search-step", 0.10)));
        double[] lateralOffsets = {0.0, 0.25, -0.25, 0.50, -0.50};
        double[] verticalOffsets = {0.0, 0.25, 0.50, -0.15};
        // The 1.0E-6 slack lets floating-point accumulation of step still reach maxRadius itself.
        for (double retreat = 0.0; retreat <= maxRadius + 1.0E-6; retreat += step) {
            for (double lateral : lateralOffsets) {
                for (double vertical : verticalOffsets) {
                    Vector offset = retreatDirection.clone().multiply(retreat)
                            .add(lateralDirection.clone().multiply(lateral))
                            .add(new Vector(0.0, vertical, 0.0));
                    // Lateral and vertical offsets can push a candidate beyond the search sphere,
                    // so those candidates are dropped.
                    if (offset.lengthSquared() > maxRadius * maxRadius + 1.0E-6) continue;
                    candidates.add(rawEndpoint.clone().add(offset));
                }
            }
        }
        // Sorting by distance from the raw endpoint makes the first safe candidate the one closest
        // to where the rider would have landed. The loop order only determines ties.
        candidates.sort(Comparator.comparingDouble(left -> left.distanceSquared(rawEndpoint)));
        for (Location candidate : candidates) {
            if (isZiplineFinishCandidateSafe(player, candidate, clearance)) return candidate;
        }
        return null;
    }

    private Vector ziplineFinishTravelDirection(ZiplineRide ride) {
        Vector direction = curveTangent(ride.start, ride.end, ride.targetProgress, ride.distance);
        if (direction.lengthSquared() <= 1.0E-6) {
            direction = ride.end.toVector().subtract(ride.start.toVector());
        }
        if (direction.lengthSquared() <= 1.0E-6) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        // ride.direction flips the tangent so the vector points the way the player is riding, not
        // from start to end.
        return direction.normalize().multiply(ride.direction);
    }

    private boolean isZiplineFinishCandidateSafe(Player player, Location candidate) {
        return isZiplineFinishCandidateSafe(player, candidate, 0.0);
    }

    private boolean isZiplineFinishCandidateSafe(Player player, Location candidate, double clearance) {
        if (candidate == null || candidate.getWorld() == null || !Objects.equals(player.getWorld(), candidate.getWorld())) return false;
        if (!candidate.getWorld().getWorldBorder().isInside(candidate)) return false;
        BoundingBox playerBox = player.getBoundingBox();
        // Half the wider horizontal size plus clearance, kept within 0.2 to 1.2. Example: width
        // 0.6 with 0.15 clearance gives a radius of 0.45.
        double radius = Math.max(0.2, Math.min(1.2, Math.max(playerBox.getWidthX(), playerBox.getWidthZ()) * 0.5 + clearance));
        double height = Math.max(0.9, Math.min(2.8, playerBox.getHeight() + clearance));
        return isZiplinePlayerBoundingBoxClear(candidate, radius, height);
    }

    private boolean isZiplinePlayerBoundingBoxClear(Location feetLocation, double radius, double height) {
        World world = feetLocation.getWorld();
        if (world == null) return false;
        BoundingBox body = new BoundingBox(
                feetLocation.getX() - radius,
                feetLocation.getY() + 0.01,
                feetLocation.getZ() - radius,
                feetLocation.getX() + radius,
                feetLocation.getY() + height,
                feetLocation.getZ() + radius);
        int minX = (int) Math.floor(body.getMinX());
        // Subtracting 1.0E-6 keeps a box edge that lies exactly on a block boundary from pulling
        // in the next block.
        int maxX = (int) Math.floor(body.getMaxX() - 1.0E-6);
        // Y is clamped to the world height range so no blocks are queried outside the world.
        int minY = Math.max(world.getMinHeight(), (int) Math.floor(body.getMinY()));
        int maxY = Math.min(world.getMaxHeight() - 1, (int) Math.floor(body.getMaxY() - 1.0E-6));
        int minZ = (int) Math.floor(body.getMinZ());
        int maxZ = (int) Math.floor(body.getMaxZ() - 1.0E-6);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    // Air, passable and ignored soft blocks never block the player, so their
                    // shapes are not read.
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

    private boolean isPlayerNearZiplineFinishArea(double distance, double arrivalRadius) {
        double stallMaxDistance = Math.max(0.2, Math.min(2.0, plugin.getConfig().getDouble("zipline-finish-stall-max-distance", 0.80)));
        // The finish area grows with the arrival radius, so a large radius is not cut off by the
        // configured stall distance.
        return distance <= Math.max(stallMaxDistance, arrivalRadius * 1.5);
    }

    private double ziplineFinishTargetSearchDistance() {
        return Math.max(0.5, Math.min(6.0, plugin.getConfig().getDouble("zipline-finish-target-search-distance", 2.50)));
    }

    private double ziplineFinishMaxCorrectionSpeed() {
        return Math.max(0.05, Math.min(1.50, plugin.getConfig().getDouble("zipline-finish-max-correction-speed", 0.45)));
    }

    private int ziplineFinishingGraceTicks() {
        return Math.max(20, Math.min(400, plugin.getConfig().getInt("zipline-finish-timeout-grace-ticks", 100)));
    }

    private void limitVectorLength(Vector vector, double maximumLength) {
        double length = vector.length();
        // The length check guards against dividing by a near-zero length.
        if (length > maximumLength && length > 1.0E-6) {
            vector.multiply(maximumLength / length);
        }
    }

    private int ziplineFinishingTimeoutTicks(ZiplineRide ride) {
        int configured = Math.max(100, Math.min(7200, plugin.getConfig().getInt("zipline-finish-timeout-ticks", 600)));
        double maxVelocity = ziplineFinishMaxCorrectionSpeed();
        // Allowance is the time to cover the finishing distance at a quarter of the max correction
        // speed, plus 100 ticks. Example: 5 blocks at 0.45 gives ceil(5 / 0.1125) + 100 = 45 + 100
        // = 145 ticks. The 0.02 floor keeps the divisor from reaching zero.
        int distanceAllowance = (int) Math.ceil(ride.finishingStartDistance / Math.max(0.02, maxVelocity * 0.25)) + 100;
        // The result is never below the configured timeout and never above 7200 ticks, even for
        // very long finishing distances.
        return Math.min(7200, Math.max(configured, distanceAllowance));
    }

    private void maybeDamageZiplineHoe(Player player, ZiplineRide ride) {
        if (player == null || ride == null) return;
        if (!plugin.getConfig().getBoolean("zipline-hoe-durability-enabled", true)) return;
        if (plugin.getConfig().getBoolean("zipline-hoe-durability-only-survival", true)
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) return;
        if (plugin.getConfig().getBoolean("zipline-hoe-durability-powered-only", false) && !ride.poweredLift) return;

        int intervalTicks = Math.max(1, Math.min(200, plugin.getConfig().getInt("zipline-hoe-durability-interval-ticks", 20)));
        // Durability is checked only every intervalTicks rail ticks. Tick 0 is excluded so
        // attaching costs nothing.
        if (ride.railTicks <= 0 || ride.railTicks % intervalTicks != 0) return;

        double chance = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("zipline-hoe-durability-chance", 0.25)));
        if (chance <= 0.0 || ThreadLocalRandom.current().nextDouble() >= chance) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isHoeItem(item)) return;

        int damage = Math.max(1, Math.min(32, plugin.getConfig().getInt("zipline-hoe-durability-damage", 1)));
        damageZiplineHoe(player, item, damage);
    }

    private void damageZiplineHoe(Player player, ItemStack item, int requestedDamage) {
        if (item == null || item.getType().getMaxDurability() <= 0) return;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return;

        int appliedDamage = 0;
        boolean respectUnbreaking = plugin.getConfig().getBoolean("zipline-hoe-durability-respect-unbreaking", true);
        int unbreakingLevel = respectUnbreaking ? unbreakingLevel(meta) : 0;
        for (int i = 0; i < requestedDamage; i++) {
            // Each point of damage is skipped with chance level/(level+1), so Unbreaking III
            // applies roughly one point in four. Level 0 always applies damage.
            if (unbreakingLevel > 0 && ThreadLocalRandom.current().nextInt(unbreakingLevel + 1) != 0) continue;
            appliedDamage++;
        }
        if (appliedDamage <= 0) return;

        int maxDurability = item.getType().getMaxDurability();
        int newDamage = damageable.getDamage() + appliedDamage;
        // Reaching max durability breaks the item. The break path returns before setDamage, so a
        // broken item is never written back with an overflowing damage value.
        if (newDamage >= maxDurability) {
            // For a stack of one, the hand slot is replaced with air. For a larger stack, one item
            // is removed and the damage on the remaining items stays unchanged.
            if (item.getAmount() <= 1) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            } else {
                item.setAmount(item.getAmount() - 1);
            }
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.8f, 1.0f);
            return;
        }

        damageable.setDamage(newDamage);
        item.setItemMeta(meta);
    }

    private int unbreakingLevel(ItemMeta meta) {
        if (meta == null) return 0;
        int bestLevel = 0;
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            // The key is matched under both the "unbreaking" and "durability" names, so either
            // naming of the enchantment is counted. The highest level found wins.
            String key = entry.getKey().getKey().getKey();
            if ("unbreaking".equals(key) || "durability".equals(key)) {
                bestLevel = Math.max(bestLevel, entry.getValue());
            }
        }
        return bestLevel;
    }

    private void playZiplineAttachSound(Player player) {
        if (!plugin.getConfig().getBoolean("zipline-sounds-enabled", true)) return;
        Sound sound = configuredZiplineSound("zipline-chain-place-sound", "BLOCK_CHAIN_PLACE");
        if (sound == null) return;
        float volume = (float) Math.max(0.0, Math.min(4.0, plugin.getConfig().getDouble("zipline-attach-sound-volume", 0.55)));
        float pitch = (float) Math.max(0.5, Math.min(2.0, plugin.getConfig().getDouble("zipline-attach-sound-pitch", 0.95)));
        player.getWorld().playSound(player.getLocation(), sound, SoundCategory.PLAYERS, volume, pitch);
    }

    private void playZiplineRideSound(Player player, ZiplineRide ride, double speed) {
        if (!plugin.getConfig().getBoolean("zipline-sounds-enabled", true)) return;
        int intervalTicks = Math.max(1, Math.min(40, plugin.getConfig().getInt("zipline-sound-interval-ticks", 4)));
        if (ride.railTicks <= 0 || ride.railTicks % intervalTicks != 0) return;

        int beat = ride.railTicks / intervalTicks;
        // Every Nth beat plays the louder place sound instead of the step sound. Example: with
        // interval 4 and N 4, it plays every 16 ticks.
        boolean usePlaceClank = beat % Math.max(1, Math.min(12, plugin.getConfig().getInt("zipline-place-clank-every", 4))) == 0;
        Sound sound = configuredZiplineSound(
                usePlaceClank ? "zipline-chain-place-sound" : "zipline-chain-step-sound",
                usePlaceClank ? "BLOCK_CHAIN_PLACE" : "BLOCK_CHAIN_STEP");
        if (sound == null) return;

        double minPitch = Math.max(0.5, Math.min(2.0, plugin.getConfig().getDouble("zipline-sound-pitch-min", 0.82)));
        // The max pitch is floored at the min pitch, so a reversed config cannot invert the pitch
        // range.
        double maxPitch = Math.max(minPitch, Math.min(2.0, plugin.getConfig().getDouble("zipline-sound-pitch-max", 1.18)));
        double maxSpeed = Math.max(0.05, Math.min(2.5, plugin.getConfig().getDouble("zipline-max-speed-blocks-per-tick", 0.72)));
        double speedFactor = clamp01(speed / maxSpeed);
        double wave = (Math.sin(ride.railTicks * 0.65) + 1.0) * 0.5;
        // The sine wave adds at most ±0.04 of wobble on top of the speed-scaled pitch.
        float pitch = (float) Math.max(0.5, Math.min(2.0, minPitch + (maxPitch - minPitch) * speedFactor + (wave - 0.5) * 0.08));
        float volume = (float) Math.max(0.0, Math.min(4.0, plugin.getConfig().getDouble("zipline-sound-volume", 0.38)));

        player.getWorld().playSound(player.getLocation(), sound, SoundCategory.PLAYERS, volume, pitch);
    }

    private Sound configuredZiplineSound(String key, String defaultName) {
        Sound configured = parseZiplineSound(plugin.getConfig().getString(key, defaultName));
        // An invalid configured name falls back to the default, and null means the sound is not
        // played.
        if (configured != null) return configured;
        return parseZiplineSound(defaultName);
    }

    private Sound parseZiplineSound(String name) {
        if (name == null) return null;
        String normalized = name.trim();
        if (normalized.isEmpty()) return null;
        int namespaceSeparator = normalized.indexOf(':');
        // A "namespace:" prefix is dropped only when something follows the colon.
        // "minecraft:block.chain.step" becomes BLOCK_CHAIN_STEP.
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

    private double ziplinePlayerYOffset(Player player) {
        // The default offset is the eye height minus 0.12, kept within 1.1 to 1.8.
        double defaultOffset = Math.max(1.1, Math.min(1.8, player.getEyeHeight() - 0.12));
        double configuredOffset = plugin.getConfig().getDouble("zipline-player-y-offset", defaultOffset);

        // A zero or negative offset would attach the chain at the feet. When head attach is on,
        // such an offset is replaced by the eye-based default.
        if (plugin.getConfig().getBoolean("zipline-attach-at-head", true) && configuredOffset <= 1.0e-6) {
            configuredOffset = defaultOffset;
        }

        return Math.max(0.0, Math.min(2.4, configuredOffset));
    }

    private Vector ziplineInitialSideOffset(Player player, Location start, Location end, double progress, double distance, double yOffset) {
        if (plugin.getConfig().getBoolean("zipline-right-head-attach-enabled", true)) {
            return ziplineRightHeadOffset(player);
        }
        return ziplineSideOffset(player, start, end, progress, distance, yOffset);
    }

    private Vector ziplineRightHeadOffset(Player player) {
        double rightOffset = Math.max(-0.90, Math.min(0.90, plugin.getConfig().getDouble("zipline-head-right-offset", 0.36)));
        double forwardOffset = Math.max(-0.90, Math.min(0.90, plugin.getConfig().getDouble("zipline-head-forward-offset", -0.10)));
        double upOffset = Math.max(-0.50, Math.min(0.50, plugin.getConfig().getDouble("zipline-head-up-offset", 0.10)));

        if (Math.abs(rightOffset) <= 1.0e-6 && Math.abs(forwardOffset) <= 1.0e-6 && Math.abs(upOffset) <= 1.0e-6) {
            return new Vector(0.0, 0.0, 0.0);
        }

        Vector forward = player.getLocation().getDirection();
        forward.setY(0.0);
        if (forward.lengthSquared() <= 1.0e-6) {
            forward = new Vector(0.0, 0.0, 1.0);
        } else {
            forward.normalize();
        }

        // This is the horizontal facing rotated a quarter turn, giving the player's right-hand
        // direction.
        Vector right = new Vector(-forward.getZ(), 0.0, forward.getX());
        if (right.lengthSquared() > 1.0e-6) right.normalize();

        // Every term is negated because the offset is added to the chain point to place the
        // player. Negating moves the player so the chain sits to their right, slightly behind and
        // above the head.
        return right.multiply(-rightOffset)
                .add(forward.multiply(-forwardOffset))
                .add(new Vector(0.0, -upOffset, 0.0));
    }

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
        if (horizontalTangent.lengthSquared() > 1.0e-6) {
            horizontalTangent.normalize();
            double along = offset.dot(horizontalTangent);
            // Removing the along-chain part keeps the side offset from shifting the player forward
            // or back on the rail.
            offset.subtract(horizontalTangent.multiply(along));
        }

        double maxSideOffset = Math.max(0.0, Math.min(1.5, plugin.getConfig().getDouble("zipline-max-side-offset", 0.45)));
        double length = offset.length();
        if (length > maxSideOffset && length > 1.0e-6) {
            offset.multiply(maxSideOffset / length);
        }

        return offset;
    }

    private Location ziplinePlayerTarget(Location chainPoint, ZiplineRide ride) {
        // yOffset is subtracted because the chain point sits at the attachment height, and the
        // player's location is their feet.
        return chainPoint.clone().add(ziplineEffectiveSideOffset(ride)).subtract(0.0, ride.yOffset, 0.0);
    }

    private Vector ziplineEffectiveSideOffset(ZiplineRide ride) {
        if (ride == null || ride.sideOffset.lengthSquared() <= 1.0e-6) return new Vector(0.0, 0.0, 0.0);
        if (plugin.getConfig().getBoolean("zipline-right-head-attach-enabled", true)) return ride.sideOffset.clone();

        int centerTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-start-center-ticks", 10)));
        int blendTicks = Math.max(0, Math.min(60, plugin.getConfig().getInt("zipline-side-offset-blend-ticks", 8)));

        // While pulling to the start and for the first centerTicks ticks, the rider is centered
        // under the chain. The side offset then blends in linearly over blendTicks.
        if (ride.pullingToStart || ride.railTicks <= centerTicks) {
            return new Vector(0.0, 0.0, 0.0);
        }

        if (blendTicks <= 0) return ride.sideOffset.clone();
        double blend = clamp01((double) (ride.railTicks - centerTicks) / (double) blendTicks);
        return ride.sideOffset.clone().multiply(blend);
    }

    private double ziplineCurrentSpeed(ZiplineRide ride) {
        double baseSpeed = Math.max(0.05, Math.min(2.0, plugin.getConfig().getDouble("zipline-speed-blocks-per-tick", 0.34)));
        if (!plugin.getConfig().getBoolean("zipline-slope-speed-enabled", true)) return baseSpeed;

        double minSpeed = Math.max(0.03, Math.min(2.0, plugin.getConfig().getDouble("zipline-min-speed-blocks-per-tick", 0.08)));
        double maxSpeed = Math.max(minSpeed, Math.min(2.5, plugin.getConfig().getDouble("zipline-max-speed-blocks-per-tick", 0.72)));
        double slopePower = Math.max(0.35, Math.min(3.0, plugin.getConfig().getDouble("zipline-slope-speed-power", 1.0)));
        double baseInfluence = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("zipline-base-speed-influence", 0.0)));

        double downhillSlope = ziplineDownhillSlopeFactor(ride);
        // Speed rises from minSpeed at level travel to maxSpeed at full slope factor. Example:
        // with factor 0.5, power 1 and the defaults, speed is 0.08 + 0.64 * 0.5 = 0.40.
        double slopeSpeed = minSpeed + (maxSpeed - minSpeed) * Math.pow(downhillSlope, slopePower);
        double mixedSpeed = slopeSpeed * (1.0 - baseInfluence) + baseSpeed * baseInfluence;
        return Math.max(minSpeed, Math.min(maxSpeed, mixedSpeed));
    }

    private double ziplineDownhillSlopeFactor(ZiplineRide ride) {
        double sampleProgress = Math.max(0.005, Math.min(0.25, plugin.getConfig().getDouble("zipline-slope-sample-progress", 0.045)));
        double nextProgress = clamp01(ride.progress + sampleProgress * ride.direction);
        // At the end of the curve the forward sample clamps back onto the current point, so the
        // slope is sampled behind instead.
        if (Math.abs(nextProgress - ride.progress) <= 1.0e-6) {
            nextProgress = clamp01(ride.progress - sampleProgress * ride.direction);
        }

        Location current = curvePoint(ride.start, ride.end, ride.progress, ride.distance);
        Location next = curvePoint(ride.start, ride.end, nextProgress, ride.distance);
        Vector travel = next.toVector().subtract(current.toVector());
        if (travel.lengthSquared() <= 1.0e-6) {
            Vector tangent = curveTangent(ride.start, ride.end, ride.progress, ride.distance);
            if (tangent.lengthSquared() <= 1.0e-6) return 0.0;
            tangent.normalize().multiply(ride.direction);
            return clamp01(-tangent.getY());
        }

        double downhillDrop = -travel.getY();
        // Level or uphill travel gives factor 0, which means the minimum speed.
        if (downhillDrop <= 1.0e-6) return 0.0;

        double horizontalDistance = Math.sqrt(travel.getX() * travel.getX() + travel.getZ() * travel.getZ());
        // The 0.01 floor keeps near-vertical travel from dividing by zero inside atan2.
        double angle = Math.atan2(downhillDrop, Math.max(0.01, horizontalDistance));
        double maxAngle = Math.toRadians(Math.max(5.0, Math.min(89.0, plugin.getConfig().getDouble("zipline-slope-max-angle-degrees", 55.0))));
        double sensitivity = Math.max(0.1, Math.min(10.0, plugin.getConfig().getDouble("zipline-slope-sensitivity", 2.4)));
        // Example: a 30 degree drop with a 55 degree max and sensitivity 2.4 gives about 1.31,
        // which clamps to 1. Moderate slopes already reach full speed.
        return clamp01((angle / maxAngle) * sensitivity);
    }
}
