package me.openai.hangingchains;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chain;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;

public final class ChainManager {
    private final HangingChainsPlugin plugin;
    private final NamespacedKey lanternIdKey;
    private final NamespacedKey flagIdKey;
    private final NamespacedKey potIdKey;
    private final Map<String, ChainLink> linksById = new LinkedHashMap<>();
    private final Map<String, List<UUID>> displaysByLink = new HashMap<>();
    private final Map<String, String> renderGenerationsByLink = new HashMap<>();
    private final Map<String, List<BlockKey>> lightBlocksByLink = new HashMap<>();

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

    private void renderAll() {
        for (ChainLink link : linksById.values()) {
            render(link);
        }
    }

    private void render(ChainLink link) {
        // Old displays and light blocks are removed before anything is spawned, so re-rendering a
        // link never leaves duplicate entities behind.
        clearRender(link.id());
        clearLights(link.id());
        // A fresh generation token is issued on every render, even when the world is not loaded
        // and nothing is spawned below.
        renderGenerationsByLink.put(link.id(), UUID.randomUUID().toString());
        World world = Bukkit.getWorld(link.first().world());
        // An unloaded world leaves the link stored and unrendered; it is neither removed nor saved
        // here.
        if (world == null) {
            return;
        }
        // If either anchor block no longer qualifies, the link is deleted and persisted instead of
        // being drawn.
        if (!isValidAnchor(world, link.first()) || !isValidAnchor(world, link.second())) {
            removeLink(link.id(), false, null);
            saveData();
            return;
        }

        Block firstBlock = world.getBlockAt(link.first().x(), link.first().y(), link.first().z());
        Block secondBlock = world.getBlockAt(link.second().x(), link.second().y(), link.second().z());
        // Each anchor is computed facing the other block, so the offset vector is second minus
        // first here and first minus second for the end.
        Location start = computeAnchor(firstBlock, secondBlock.getLocation().toVector().subtract(firstBlock.getLocation().toVector()));
        Location end = computeAnchor(secondBlock, firstBlock.getLocation().toVector().subtract(secondBlock.getLocation().toVector()));
        double distance = start.distance(end);
        int minSegments = Math.max(1, plugin.getConfig().getInt("min-segments", 2));
        // maxSegments is raised to at least minSegments so the clamp below can never invert when
        // the config sets max below min.
        int maxSegments = Math.max(minSegments, plugin.getConfig().getInt("max-segments", 64));
        // The 0.2 floor keeps a zero or negative rate from collapsing every chain to the minimum
        // segment count.
        double segmentsPerBlock = Math.max(0.2D, plugin.getConfig().getDouble("segments-per-block", 1.25D));
        // Segment count is distance times segments-per-block rounded up, then clamped to
        // [minSegments, maxSegments]; e.g. 7.3 blocks at 1.25 gives ceil(9.125) = 10, and 60
        // blocks gives 75, capped to 64.
        int segments = Math.max(minSegments, Math.min(maxSegments, (int) Math.ceil(distance * segmentsPerBlock)));
        List<Location> points = buildCurvePoints(start, end, distance, segments);
        // The endpoint gap is applied after the curve is built, so segment count and sag come from
        // the full anchor-to-anchor distance.
        applyEndpointGap(points);

        List<UUID> displayIds = new ArrayList<>();
        List<BlockKey> placedLightBlocks = new ArrayList<>();
        BlockData chainBlock = createChainBlockData(link.material());
        float thickness = (float) Math.max(0.08D, Math.min(1.0D, plugin.getConfig().getDouble("segment-thickness", 0.82D)));
        // Connector thickness defaults to 70% of the segment thickness but never below 0.16; the
        // result is clamped to [0.05, 1.0].
        float lanternConnectorThickness = (float) Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("lantern-connector-thickness", Math.max(0.16D, thickness * 0.70D))));
        double visualMaxSegmentLength = visualMaxSegmentLength();
        for (int i = 0; i < points.size() - 1; i++) {
            int segmentIndex = i;
            // segmentCount is the number of point pairs, one less than the point count, and is
            // passed unchanged to every piece and hitbox of the link.
            int segmentCount = points.size() - 1;
            Location p0 = points.get(i);
            Location p1 = points.get(i + 1);
            // One curve segment may be drawn as several visual pieces when it is longer than the
            // visual max length, but it gets a single hitbox.
            for (VisualPiece visualPiece : buildVisualPieces(p0, p1, visualMaxSegmentLength, segmentIndex, segmentCount)) {
                UUID displayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), "segment", null, visualPiece.segmentIndex(), visualPiece.segmentCount(), thickness);
                if (displayId != null) {
                    displayIds.add(displayId);
                }
            }

            Interaction hitbox = spawnSegmentHitbox(world, p0, p1, link.id(), segmentIndex, segmentCount);
            if (hitbox != null) {
                displayIds.add(hitbox.getUniqueId());
            }
        }

        for (ChainLantern lantern : getLanterns(link.id())) {
            Location chainPoint = getChainPoint(link, lantern.progress());
            Location lanternLocation = getLanternLocation(link, lantern.progress());
            // Lanterns whose position along the chain cannot be resolved are skipped silently
            // rather than aborting the render.
            if (chainPoint == null || lanternLocation == null) {
                continue;
            }

            Location connectorEnd = getLanternConnectorEnd(lanternLocation);
            for (VisualPiece visualPiece : buildVisualPieces(chainPoint, connectorEnd, visualMaxSegmentLength, null, null)) {
                UUID connectorDisplayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), "lantern_connector", lantern.id(), null, null, lanternConnectorThickness);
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
                markManagedEntity(entity, link.id(), "lantern");
                entity.getPersistentDataContainer().set(lanternIdKey, PersistentDataType.STRING, lantern.id());
                // Shifts the block model by half a block so the lantern is centred on its location
                // instead of hanging off its corner.
                entity.setTransformationMatrix(new Matrix4f().translate(-0.5f, -0.5f, -0.5f));
            });
            displayIds.add(lanternDisplay.getUniqueId());

            // Light blocks placed here are recorded so clearLights can remove exactly these on the
            // next render.
            if (lantern.lightBlock() != null) {
                placeLightBlock(lantern, lantern.lightBlock());
                placedLightBlocks.add(lantern.lightBlock());
            }
        }

        List<ChainFlag> flags = getFlags(link.id());
        // Attachments are drawn in order of progress along the chain, so display ids are stored in
        // that order.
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

        // The id lists replace any previous entries, so clearRender must run before this point to
        // avoid losing track of old entities.
        displaysByLink.put(link.id(), displayIds);
        lightBlocksByLink.put(link.id(), placedLightBlocks);
    }

    /**
     * Unsupported materials fall back to the default chain so a bad stored value still renders;
     * the axis is forced to Y for chain blocks.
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
     * Materials are looked up by name, so the method works on servers where IRON_CHAIN or
     * COPPER_CHAIN do not exist; iron is preferred over copper.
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

        // If no supported chain material is configured, a command block is returned so rendering
        // still produces something visible.
        return SUPPORTED_CHAIN_MATERIALS.stream().findFirst().orElse(Material.CHAIN_COMMAND_BLOCK);
    }

    private List<UUID> renderFlagDisplays(World world, ChainLink link, ChainFlag flag) {
        Location flagLocation = getFlagLocation(link, flag.progress());
        Vector tangent = getChainTangent(link, flag.progress());
        // A near-zero tangent gives no usable orientation, so the flag is not drawn at all.
        if (flagLocation == null || tangent.lengthSquared() <= 1.0E-6D) {
            return Collections.emptyList();
        }

        Vector horizontalTangent = tangent.clone().setY(0.0D);
        // On a vertical stretch the horizontal tangent vanishes; +X is used so the normal is still
        // defined.
        if (horizontalTangent.lengthSquared() <= 1.0E-6D) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        }
        horizontalTangent.normalize();
        // The normal is the horizontal tangent rotated 90 degrees about Y, so the flag faces
        // sideways from the chain.
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= 1.0E-6D) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        // The slope is the tangent's elevation angle; the 1e-6 floor keeps atan2 finite when the
        // chain runs straight up.
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(1.0E-6D, horizontalLength));
        float slopeFactor = (float) plugin.getConfig().getDouble("flag-slope-factor", 1.0D);
        float maxSlopeAngle = (float) Math.toRadians(plugin.getConfig().getDouble("flag-max-slope-degrees", 100.0D));
        float slopeAngle = clamp(rawSlopeAngle * slopeFactor, -maxSlopeAngle, maxSlopeAngle);
        float forwardLean = (float) Math.toRadians(plugin.getConfig().getDouble("flag-forward-lean-degrees", 0.0D));
        float extraLeanPerSlope = (float) Math.toRadians(plugin.getConfig().getDouble("flag-extra-lean-per-slope-degree", 0.0D));
        // Pitch is the base lean plus a per-degree extra; e.g. a 20 degree slope with 0.5 degrees
        // per degree adds 10 degrees.
        float pitchAngle = forwardLean + (Math.abs((float) Math.toDegrees(slopeAngle)) * extraLeanPerSlope);

        // Side offset is kept non-negative because the two faces are pushed out in opposite
        // directions along the normal.
        double sideOffset = Math.max(0.0D, plugin.getConfig().getDouble("flag-side-offset", 0.01D));
        double alongTangentOffset = plugin.getConfig().getDouble("flag-along-tangent-offset", 0.025D);
        Vector tangentOffset = horizontalTangent.clone().multiply(alongTangentOffset);
        float scale = (float) Math.max(0.25D, plugin.getConfig().getDouble("flag-scale", 1.02D));
        float verticalNudge = (float) plugin.getConfig().getDouble("flag-vertical-nudge", -0.24D);
        float widthScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-width-scale", 0.92D));
        float heightScale = (float) Math.max(0.1D, plugin.getConfig().getDouble("flag-height-scale", 0.96D));

        List<UUID> ids = new ArrayList<>(2);
        // Two displays are spawned back to back, one per side of the chain, so the flag is visible
        // from both directions.
        ids.add(spawnFlagDisplay(world, flagLocation.clone().add(normal.clone().multiply(sideOffset)).add(tangentOffset), link.id(), flag.id(), flag.item(), normal, slopeAngle, pitchAngle, scale, widthScale, heightScale, verticalNudge, false).getUniqueId());
        ids.add(spawnFlagDisplay(world, flagLocation.clone().add(normal.clone().multiply(-sideOffset)).add(tangentOffset), link.id(), flag.id(), flag.item(), normal.clone().multiply(-1.0D), slopeAngle, pitchAngle, scale, widthScale, heightScale, verticalNudge, true).getUniqueId());
        return ids;
    }

    private UUID renderEndRodDisplay(World world, ChainLink link, ChainEndRod endRod) {
        Location endRodLocation = getEndRodLocation(link, endRod.progress());
        Vector tangent = getChainTangent(link, endRod.progress());
        if (endRodLocation == null || tangent.lengthSquared() <= 1.0E-6D) {
            return null;
        }

        // End rods use the same orientation frame as flags, with their own config keys.
        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= 1.0E-6D) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        }
        horizontalTangent.normalize();
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= 1.0E-6D) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        double horizontalLength = Math.sqrt((tangent.getX() * tangent.getX()) + (tangent.getZ() * tangent.getZ()));
        float rawSlopeAngle = (float) Math.atan2(tangent.getY(), Math.max(1.0E-6D, horizontalLength));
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

        // Only a single display is used for an end rod, so no back-side copy is spawned.
        return spawnEndRodDisplay(world, endRodLocation.clone().add(tangentOffset), link.id(), endRod.id(), normal, slopeAngle, pitchAngle, scale, verticalNudge).getUniqueId();
    }

    private List<UUID> renderPotDisplays(World world, ChainLink link, ChainPot pot, BlockData chainBlock, double visualMaxSegmentLength) {
        Location chainPoint = getChainPoint(link, pot.progress());
        Location potLocation = getPotLocation(link, pot.progress());
        Vector tangent = getChainTangent(link, pot.progress());
        if (chainPoint == null || potLocation == null || tangent.lengthSquared() <= 1.0E-6D) {
            return Collections.emptyList();
        }

        Vector horizontalTangent = tangent.clone().setY(0.0D);
        if (horizontalTangent.lengthSquared() <= 1.0E-6D) {
            horizontalTangent = new Vector(1.0D, 0.0D, 0.0D);
        }
        horizontalTangent.normalize();
        Vector normal = new Vector(-horizontalTangent.getZ(), 0.0D, horizontalTangent.getX());
        if (normal.lengthSquared() <= 1.0E-6D) {
            normal = new Vector(0.0D, 0.0D, 1.0D);
        }
        normal.normalize();

        // The depth offset defaults to the side offset so the pot's hanger forms a square unless
        // it is set separately.
        double sideOffset = Math.max(0.05D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-side-offset", 0.18D)));
        double depthOffset = Math.max(0.05D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-depth-offset", sideOffset)));
        double forwardOffset = Math.max(-1.0D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-forward-offset", 0.0D)));
        double topYOffset = Math.max(-1.5D, Math.min(1.5D, plugin.getConfig().getDouble("flower-pot-chain-top-y-offset", -0.12D)));
        double bottomYOffset = Math.max(-2.0D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-bottom-y-offset", -0.52D)));
        float connectorThickness = (float) Math.max(0.05D, Math.min(1.0D, plugin.getConfig().getDouble("flower-pot-chain-thickness", 0.36D)));

        Vector forwardShift = horizontalTangent.clone().multiply(forwardOffset);
        // The side and depth offsets are along world X and Z, not the chain normal, so the hanger
        // stays axis-aligned whatever the chain direction.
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
        // Four chains run from the chain point to the top corners, four drop to the bottom
        // corners, and two cross underneath diagonally.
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
                UUID displayId = spawnChainDisplay(world, visualPiece.start(), visualPiece.end(), chainBlock, link.id(), "flower_pot_connector", null, null, null, connectorThickness);
                if (displayId != null) {
                    // The pot id is attached after spawning by looking the entity up again; if the
                    // lookup returns null, the id is still tracked but untagged.
                    Entity entity = Bukkit.getEntity(displayId);
                    if (entity != null) {
                        entity.getPersistentDataContainer().set(potIdKey, PersistentDataType.STRING, pot.id());
                    }
                    ids.add(displayId);
                }
            }
        }

        BlockDisplay potDisplay = spawnPotDisplay(world, potLocation, link.id(), pot.id(), pot.pottedMaterial());
        ids.add(potDisplay.getUniqueId());

        // The hitbox is optional; the pot display itself is always expected to spawn.
        Interaction hitbox = spawnPotHitbox(world, potLocation, link.id(), pot.id());
        if (hitbox != null) {
            ids.add(hitbox.getUniqueId());
        }
        return ids;
    }

    private ItemDisplay spawnFlagDisplay(World world, Location location, String linkId, String flagId, ItemStack item, Vector facing, float slopeAngle, float pitchAngle, float scale, float widthScale, float heightScale, float verticalNudge, boolean backSide) {
        float yaw = yawFromDirection(facing);
        // Yaw comes from the facing vector and pitch is zeroed, so all tilt comes from the
        // transformation matrix.
        location.setYaw(yaw);
        location.setPitch(0.0F);

        // The back copy faces the opposite way, so slope and pitch are negated to keep both faces
        // aligned with the same chain.
        float effectiveSlope = backSide ? -slopeAngle : slopeAngle;
        float effectivePitch = backSide ? -pitchAngle : pitchAngle;
        // Translate, then slope about Z, then lean about X, then scale; changing this order moves
        // the pivot the flag rotates around.
        Matrix4f matrix = new Matrix4f()
            .translate(0.0F, verticalNudge, 0.0F)
            .rotateZ(effectiveSlope)
            .rotateX(effectivePitch)
            .scale(scale * widthScale, scale * heightScale, scale);

        return world.spawn(location, ItemDisplay.class, entity -> {
            // A copy of the item is given to each display so the two faces never share one stack.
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
            markManagedEntity(entity, linkId, "flag");
            entity.getPersistentDataContainer().set(flagIdKey, PersistentDataType.STRING, flagId);
            entity.setTransformationMatrix(matrix);
        });
    }

}
