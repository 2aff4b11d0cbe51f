package me.openai.hangingchains;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ChainManager {
    private final HangingChainsPlugin plugin;
    private final NamespacedKey managedKey;
    private final NamespacedKey linkIdKey;
    private final NamespacedKey displayTypeKey;
    private final NamespacedKey lanternIdKey;
    private final NamespacedKey endRodIdKey;
    private final NamespacedKey potIdKey;
    private final NamespacedKey segmentIndexKey;
    private final NamespacedKey segmentCountKey;
    private final NamespacedKey renderGenerationKey;

    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();

    private final Map<String, String> renderGenerationsByLink = new HashMap<>();

    private ItemDisplay spawnEndRodDisplay(World world, Location anchor, String linkId, String endRodId, Vector chainDirection, float chainAngle, float modelPitch, float scale, float verticalNudge) {
        float yaw = yawFromDirection(chainDirection);
        anchor.setYaw(yaw);
        anchor.setPitch(0.0F);
        // JOML multiplies each call on the right, so the vertices are transformed in reverse
        // order: scale first, then modelPitch about X, then chainAngle and a half turn about Z,
        // and finally the vertical nudge. Reordering these calls changes the pose, not just the
        // timing.
        Matrix4f transform = new Matrix4f().translate(0.0F, verticalNudge, 0.0F).rotateZ((float)Math.PI).rotateZ(chainAngle).rotateX(modelPitch).scale(scale, scale, scale);
        return (ItemDisplay)world.spawn(anchor, ItemDisplay.class, display -> {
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
            markManagedEntity(display, linkId, "end_rod");
            display.getPersistentDataContainer().set(this.endRodIdKey, PersistentDataType.STRING, endRodId);
            display.setTransformationMatrix(transform);
        });
    }

    private BlockDisplay spawnPotDisplay(World world, Location anchor, String linkId, String potId, Material potMaterial) {
        float scale = (float)Math.max(0.25D, Math.min(3.0D, this.plugin.getConfig().getDouble("flower-pot-scale", 1.0D)));
        float verticalNudge = (float)Math.max(-1.5D, Math.min(1.5D, this.plugin.getConfig().getDouble("flower-pot-vertical-nudge", 0.0D)));
        // A block display draws its block from its origin corner out to (1,1,1). After scaling,
        // the block spans 0..scale, so shifting by -0.5*scale centres it on the anchor. For
        // example, scale 2 shifts by -1 on each axis, and the vertical nudge is then added on Y.
        Matrix4f transform = (new Matrix4f()).translate(-0.5F * scale, -0.5F * scale + verticalNudge, -0.5F * scale).scale(scale, scale, scale);
        Material resolvedMaterial = (potMaterial != null && potMaterial.isBlock()) ? potMaterial : Material.FLOWER_POT;
        return (BlockDisplay)world.spawn(anchor, org.bukkit.entity.BlockDisplay.class, display -> {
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
            markManagedEntity(display, linkId, "flower_pot");
            display.getPersistentDataContainer().set(this.potIdKey, PersistentDataType.STRING, potId);
            display.setTransformationMatrix(transform);
        });
    }

    private Interaction spawnPotHitbox(World world, Location anchor, String linkId, String potId) {
        float width = (float)Math.max(0.25D, Math.min(2.0D, this.plugin.getConfig().getDouble("flower-pot-hitbox-width", 0.82D)));
        float height = (float)Math.max(0.25D, Math.min(2.0D, this.plugin.getConfig().getDouble("flower-pot-hitbox-height", 0.95D)));
        return (Interaction)world.spawn(anchor, Interaction.class, interaction -> {
            interaction.setPersistent(true);
            interaction.setInvulnerable(true);
            interaction.setGravity(false);
            interaction.setResponsive(true);
            interaction.setInteractionWidth(width);
            interaction.setInteractionHeight(height);
            markManagedEntity(interaction, linkId, "flower_pot");
            interaction.getPersistentDataContainer().set(this.potIdKey, PersistentDataType.STRING, potId);
        });
    }

    private float yawFromDirection(Vector direction) {
        // The yaw is measured in degrees from +Z, turning toward -X. Direction (0,0,1) gives 0 and
        // (-1,0,0) gives 90. Only X and Z are used.
        return (float)Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
    }

    private double visualMaxSegmentLength() {
        return configuredVisualMaxSegmentLength("visual-max-segment-length", 0.85D);
    }

    private double previewVisualMaxSegmentLength() {
        return configuredVisualMaxSegmentLength("preview-visual-max-segment-length",
            visualMaxSegmentLength());
    }

    private double configuredVisualMaxSegmentLength(String key, double defaultValue) {
        double configured = this.plugin.getConfig().getDouble(key, defaultValue);
        // A non-positive setting disables splitting of visual pieces
        if (configured <= 1.0E-6D)
            return Double.MAX_VALUE;
        // Positive settings are held to 0.15..8.0. For example, 20 becomes 8.0 and 0.05 becomes
        // 0.15.
        return Math.max(0.15D, Math.min(8.0D, configured));
    }

    private List<VisualPiece> buildVisualPieces(List<Location> sampledPoints, double maxVisualLength, boolean tagSegments) {
        List<VisualPiece> pieces = new ArrayList<>();
        // A list of fewer than two points yields no pieces. Every piece cut from one logical
        // segment carries that segment's index and count, or null for both when tagSegments is
        // false.
        int segmentCount = sampledPoints.size() - 1;
        for (int i = 0; i < segmentCount; i++) {
            Integer logicalIndex = tagSegments ? Integer.valueOf(i) : null;
            Integer logicalCount = tagSegments ? Integer.valueOf(segmentCount) : null;
            pieces.addAll(buildVisualPieces(sampledPoints.get(i), sampledPoints.get(i + 1), maxVisualLength, logicalIndex, logicalCount));
        }
        return pieces;
    }

    private List<VisualPiece> buildVisualPieces(Location first, Location second, double maxVisualLength, Integer logicalSegmentIndex, Integer logicalSegmentCount) {
        Vector raw = second.toVector().subtract(first.toVector());
        double rawLength = raw.length();
        // Coincident points produce no piece, so no zero-length display is spawned.
        if (rawLength <= 0.0001D)
            return Collections.emptyList();
        // A segment is cut into ceil(length / max) equal pieces. For example, 2.0 / 0.85 = 2.35,
        // which gives 3 pieces of about 0.667 each. The Double.MAX_VALUE sentinel from
        // configuredVisualMaxSegmentLength always gives a single piece.
        int pieceCount = (maxVisualLength >= Double.MAX_VALUE / 2.0D) ? 1 : Math.max(1, (int)Math.ceil(rawLength / maxVisualLength));
        List<VisualPiece> pieces = new ArrayList<>(pieceCount);
        for (int i = 0; i < pieceCount; i++) {
            double startT = i / (double) pieceCount;
            double endT = (i + 1) / (double) pieceCount;
            pieces.add(new VisualPiece(interpolateLocation(first, second, startT), interpolateLocation(first, second, endT), logicalSegmentIndex, logicalSegmentCount));
        }
        return pieces;
    }

    private Location interpolateLocation(Location first, Location second, double t) {
        t = clamp01(t);
        return new Location(first.getWorld(), lerp(first.getX(), second.getX(), t), lerp(first.getY(), second.getY(), t), lerp(first.getZ(), second.getZ(), t));
    }

    private UUID spawnChainDisplay(World world, Location first, Location second, BlockData data, String linkId, String displayType, String beamId, Integer segmentIndex, Integer segmentCount, float thickness) {
        Matrix4f matrix = createChainTransformation(first, second, thickness);
        // Returns null without spawning anything when the two ends coincide.
        if (matrix == null)
            return null;
        boolean preview = "preview_segment".equals(displayType);
        // A preview eases between updates for a configurable number of ticks, while normal
        // segments use 1 tick.
        int interpolationDuration = preview ? previewInterpolationTicks() : 1;
        float viewRange = preview ? previewViewRange() : 48.0F;
        BlockDisplay display = (BlockDisplay)world.spawn(first, org.bukkit.entity.BlockDisplay.class, spawned -> {
            spawned.setBlock(data);
            // Preview displays are not persistent, so they are not saved when their chunk unloads.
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
            if (beamId != null)
                spawned.getPersistentDataContainer().set(this.lanternIdKey, PersistentDataType.STRING, beamId);
            if (segmentIndex != null)
                spawned.getPersistentDataContainer().set(this.segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            if (segmentCount != null)
                spawned.getPersistentDataContainer().set(this.segmentCountKey, PersistentDataType.INTEGER, segmentCount);
            spawned.setTransformationMatrix(matrix);
        });
        return display.getUniqueId();
    }

    private int previewInterpolationTicks() {
        long previewUpdate = Math.max(1L, this.plugin.getConfig().getLong("preview-update-ticks", 3L));
        long configured = this.plugin.getConfig().getLong("preview-interpolation-ticks", previewUpdate);
        // The result is bounded to 1..20 ticks. When the key is unset, it follows
        // preview-update-ticks, which itself is at least 1.
        return (int)Math.max(1L, Math.min(20L, configured));
    }

    private float previewViewRange() {
        return (float)Math.max(4.0D, Math.min(64.0D, this.plugin.getConfig().getDouble("preview-view-range", 24.0D)));
    }

    private Matrix4f createChainTransformation(Location first, Location second, float thickness) {
        Vector raw = second.toVector().subtract(first.toVector());
        double stretchedLength = raw.length();
        if (stretchedLength <= 0.0001D)
            return null;
        Quaternionf rotation = (new Quaternionf()).rotateTo(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f((float)raw
                    .getX(), (float)raw
                    .getY(), (float)raw
                    .getZ())
                .normalize());
        float half = thickness / 2.0F;
        // The model is a unit block stood on Y. It is scaled to thickness × length × thickness,
        // shifted by -half on X and Z so its axis passes through the origin, and then rotated so
        // +Y points from first to second. The rotation must come last in vertex order, so it is
        // the first call here.
        return (new Matrix4f()).rotate(rotation).translate(-half, 0.0F, -half).scale(thickness, (float)stretchedLength, thickness);
    }

    private void updateChainDisplayTransform(BlockDisplay display, Location first, Location second, float thickness) {
        Matrix4f matrix = createChainTransformation(first, second, thickness);
        // An update that collapses the segment to zero length removes the display instead of
        // keeping a stale shape.
        if (matrix == null) {
            display.remove();
            return;
        }
        display.teleport(first);
        display.setTransformationMatrix(matrix);
    }

    private Interaction spawnSegmentHitbox(World world, Location first, Location second, String linkId, int segmentIndex, int segmentCount) {
        Vector raw = second.toVector().subtract(first.toVector());
        double length = raw.length();
        if (length <= 0.0001D)
            return null;
        // The centre is the midpoint of the two ends, which is computed on a copy so that first is
        // left unchanged. The width is the length plus 0.1, never below 0.3, and the height is at
        // least 0.35.
        Location center = first.clone().add(second).multiply(0.5D);
        float width = (float)Math.max(0.3D, length + 0.1D);
        float height = (float)Math.max(0.35D, this.plugin.getConfig().getDouble("segment-hitbox-height", 0.45D));
        return (Interaction)world.spawn(center, Interaction.class, interaction -> {
            interaction.setPersistent(true);
            interaction.setInvulnerable(true);
            interaction.setGravity(false);
            interaction.setResponsive(true);
            interaction.setInteractionWidth(width);
            interaction.setInteractionHeight(height);
            markManagedEntity(interaction, linkId, "segment");
            interaction.getPersistentDataContainer().set(this.segmentIndexKey, PersistentDataType.INTEGER, segmentIndex);
            interaction.getPersistentDataContainer().set(this.segmentCountKey, PersistentDataType.INTEGER, segmentCount);
        });
    }

    private void markManagedEntity(Entity entity, String linkId, String displayType) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.set(this.managedKey, PersistentDataType.BYTE, Byte.valueOf((byte)1));
        pdc.set(this.linkIdKey, PersistentDataType.STRING, linkId);
        pdc.set(this.displayTypeKey, PersistentDataType.STRING, displayType);
        // The render generation tag is written only while a generation is recorded for the link,
        // so entities spawned without one carry no generation key.
        String generation = this.renderGenerationsByLink.get(linkId);
        if (generation != null)
            pdc.set(this.renderGenerationKey, PersistentDataType.STRING, generation);
        entity.addScoreboardTag("hangingchains_display");
    }

    private List<Location> buildCurvePoints(Location first, Location second, double distance, int segmentCount) {
        List<Location> points = new ArrayList<>(segmentCount + 1);
        for (int i = 0; i <= segmentCount; i++) {
            // This needs segmentCount ≥ 1, so that t runs exactly from 0 to 1 and the list holds
            // segmentCount + 1 points.
            double t = (double) i / segmentCount;
            points.add(curvePoint(first, second, t, distance));
        }
        return points;
    }

    private Location computeAnchor(Block block, Vector toward) {
        double y = anchorHeight();
        if (this.plugin.getConfig().getBoolean("anchor-to-center", true))
            return block.getLocation().add(0.5D, y, 0.5D);
        double inset = horizontalInset();
        Vector horizontal = toward.clone().setY(0.0D);
        // A purely vertical link has no horizontal direction, so +X is used instead of normalising
        // a zero vector.
        if (horizontal.lengthSquared() <= 1.0E-6D) {
            horizontal = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            horizontal.normalize();
        }
        // Shift the anchor from the block center toward the other end, kept inside the block
        Vector inward = new Vector(0.5D, y, 0.5D);
        // The anchor moves from the block centre toward the other end by 0.5 - inset, with inset
        // clamped to 0..0.49, so it always stays inside the block. For example, inset 0.1 moves it
        // 0.4 toward the partner block.
        inward.add(horizontal.multiply(0.5D - Math.max(0.0D, Math.min(0.49D, inset))));
        return block.getLocation().add(inward);
    }

    private void applyEndpointGap(List<Location> points) {
        // With fewer than two points there is no end segment to trim.
        if (points.size() < 2)
            return;
        double configuredGap = Math.max(0.0D, this.plugin.getConfig().getDouble("endpoint-gap", 0.0D));
        if (configuredGap <= 1.0E-6D)
            return;
        double endpointDistance = points.get(0).distance(points.get(points.size() - 1));
        // The gap grows with the span at 1.25% of the end-to-end distance, never less than 0.015,
        // and never more than the configured endpoint-gap. For example, a span of 8 gives 0.1.
        double visualGap = Math.min(configuredGap, Math.max(0.015D, endpointDistance * 0.0125D));
        Location first = points.get(0);
        Location firstNext = points.get(1);
        Vector firstDelta = firstNext.toVector().subtract(first.toVector());
        double firstSegmentLength = firstDelta.length();
        if (firstSegmentLength > 1.0E-6D) {
            // The trim is also limited to 35% of the end segment, so a short first segment cannot
            // be pulled past its neighbour point.
            double gap = Math.min(visualGap, firstSegmentLength * 0.35D);
            points.set(0, first.clone().add(firstDelta.multiply(gap / firstSegmentLength)));
        }
        int lastIndex = points.size() - 1;
        Location previous = points.get(lastIndex - 1);
        Location last = points.get(lastIndex);
        // The last point is moved back toward the point before it, which mirrors the trim at the
        // start.
        Vector delta = previous.toVector().subtract(last.toVector());
        double segmentLength = delta.length();
        if (segmentLength > 1.0E-6D) {
            double gap = Math.min(visualGap, segmentLength * 0.35D);
            points.set(lastIndex, last.clone().add(delta.multiply(gap / segmentLength)));
        }
    }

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

    private Vector curveTangent(Location first, Location second, double t, double distance) {
        double dx = second.getX() - first.getX();
        double dz = second.getZ() - first.getZ();
        double baseDy = second.getY() - first.getY();
        double sagFactor = this.plugin.getConfig().getDouble("sag-factor", 0.08D);
        double maxSag = this.plugin.getConfig().getDouble("max-sag", 1.5D);
        double minSag = this.plugin.getConfig().getDouble("min-sag", 0.02D);
        double sag = Math.min(maxSag, Math.max(minSag, distance * sagFactor));
        // This is the derivative with respect to t of -sag·4t(1-t), so it must stay in step with
        // curvePoint. The vector is not normalised: its length scales with the span, and it is
        // zero only in degenerate cases.
        double sagPrime = -4.0D * sag * (1.0D - 2.0D * t);
        double dy = baseDy + sagPrime;
        return new Vector(dx, dy, dz);
    }

    private Location getChainPoint(ChainLink link, double t) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null)
            return null;
        Block startBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block endBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        // Each anchor is offset toward the opposite block, so both ends are computed from the pair
        // of block positions.
        Location first = computeAnchor(startBlock, endBlock.getLocation().toVector().subtract(startBlock.getLocation().toVector()));
        Location second = computeAnchor(endBlock, startBlock.getLocation().toVector().subtract(endBlock.getLocation().toVector()));
        double distance = first.distance(second);
        return curvePoint(first, second, clamp01(t), distance);
    }

    private Vector getChainTangent(ChainLink link, double t) {
        World world = Bukkit.getWorld(link.first().world());
        if (world == null)
            return new Vector(1.0D, 0.0D, 0.0D);
        Block startBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block endBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        Location first = computeAnchor(startBlock, endBlock.getLocation().toVector().subtract(startBlock.getLocation().toVector()));
        Location second = computeAnchor(endBlock, startBlock.getLocation().toVector().subtract(endBlock.getLocation().toVector()));
        double distance = first.distance(second);
        double clamped = clamp01(t);
        Vector tangent = curveTangent(first, second, clamped, distance);
        // When the tangent is near zero, the straight chord between the anchors is used so that
        // callers still get a usable direction.
        if (tangent.lengthSquared() <= 1.0E-6D)
            tangent = second.toVector().subtract(first.toVector());
        return tangent;
    }

    private Location getLanternLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("lantern-hang-offset", 0.58D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private Location getLanternConnectorEnd(Location lanternLocation) {
        double topOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("lantern-connector-top-offset", 0.24D));
        return lanternLocation.clone().add(0.0D, topOffset, 0.0D);
    }

    private Location getFlagLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("flag-hang-offset", 0.06D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private Location getEndRodLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("end-rod-hang-offset", 0.37D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private Location getPotLocation(ChainLink link, double fraction) {
        Location chainPoint = getChainPoint(link, fraction);
        if (chainPoint == null)
            return null;
        double hangOffset = Math.max(0.0D, this.plugin.getConfig().getDouble("flower-pot-hang-offset", 0.95D));
        return chainPoint.clone().subtract(0.0D, hangOffset, 0.0D);
    }

    private BlockKey findLightBlock(Location spawnLocation) {
        World world = spawnLocation.getWorld();
        if (world == null)
            return null;
        int baseX = spawnLocation.getBlockX();
        int baseY = spawnLocation.getBlockY();
        int baseZ = spawnLocation.getBlockZ();
        // The search order is the lantern's own block, then above, below, the four sides, and
        // finally the four side blocks one level down. The first block that is air or an existing
        // light block wins.
        int[][] offsets = new int[][]{{0, 0, 0}, {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {1, -1, 0}, {-1, -1, 0}, {0, -1, 1}, {0, -1, -1}
            };
        for (int[] offset : offsets) {
            Block candidate = world.getBlockAt(baseX + offset[0], baseY + offset[1], baseZ + offset[2]);
            if (candidate.getType().isAir() || candidate.getType() == Material.LIGHT)
                return BlockKey.fromBlock(candidate);
        }
        return null;
    }

    private void placeLightBlock(ChainLantern lantern, BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null)
            return;
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        // The block is checked again at placement time, so a block filled since the search is
        // never overwritten.
        if (!block.getType().isAir() && block.getType() != Material.LIGHT)
            return;
        int defaultLevel = (lantern.material() == Material.SOUL_LANTERN) ?
            this.plugin.getConfig().getInt("soul-lantern-light-level", 10) : this.plugin
            .getConfig().getInt("lantern-light-level", 15);
        // Light levels are bounded to 0..15, whatever the configuration says.
        int level = Math.max(0, Math.min(15, defaultLevel));
        BlockData data = Material.LIGHT.createBlockData();
        if (data instanceof Levelled) {
            Levelled lightable = (Levelled)data;
            lightable.setLevel(level);
        }
        // Passing false applies the block data without physics updates.
        block.setBlockData(data, false);
    }

    private void clearLightBlock(BlockKey key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null)
            return;
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        // Only a light block is cleared, so anything placed there since is left alone.
        if (block.getType() == Material.LIGHT)
            block.setType(Material.AIR, false);
    }

    private double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private void clearRender(String linkId) {
        List<UUID> ids = this.displaysByLink.getOrDefault(linkId, Collections.emptyList());
        for (UUID uuid : ids) {
            // Ids that no longer resolve to a valid entity are skipped.
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid())
                entity.remove();
        }
        // A scan of every loaded world also removes managed entities tagged with this link whose
        // ids are not in displaysByLink. The entity list is copied because entities are removed
        // during the loop.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (!isManagedDisplay(entity))
                    continue;
                String tagged = entity.getPersistentDataContainer().get(this.linkIdKey, PersistentDataType.STRING);
                if (linkId.equals(tagged))
                    entity.remove();
            }
        }
        // Both maps are dropped only after the removals, so later spawns for the link start
        // without the old ids or generation.
        this.displaysByLink.remove(linkId);
        this.renderGenerationsByLink.remove(linkId);
    }

    /**
     * An immutable piece of a chain between two points. Its segment index and count are null when
     * the pieces are untagged.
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
}
