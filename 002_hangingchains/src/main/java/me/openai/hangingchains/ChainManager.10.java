package me.openai.hangingchains;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ChainManager {

    private final HangingChainsPlugin plugin;
    private final NamespacedKey lanternIdKey;
    private final NamespacedKey flagIdKey;
    private final NamespacedKey endRodIdKey;
    private final NamespacedKey potIdKey;

    private final Map<UUID, ZiplineRide> ziplineRidesByPlayer = new HashMap<UUID, ZiplineRide>();
    private final Map<UUID, ZiplineSession> savedZiplineSessions = new LinkedHashMap<UUID, ZiplineSession>();

    private final Map<String, ChainLink> linksById = new LinkedHashMap<String, ChainLink>();
    private final Map<BlockKey, Set<String>> linksByAnchor = new HashMap<BlockKey, Set<String>>();
    private final Map<String, String> pairToId = new HashMap<String, String>();

    private final Map<String, ChainLantern> lanternsById = new LinkedHashMap<String, ChainLantern>();
    private final Map<String, Set<String>> lanternIdsByLink = new HashMap<String, Set<String>>();

    private final Map<String, ChainFlag> flagsById = new LinkedHashMap<String, ChainFlag>();
    private final Map<String, Set<String>> flagIdsByLink = new HashMap<String, Set<String>>();

    private final Map<String, ChainEndRod> endRodsById = new LinkedHashMap<String, ChainEndRod>();
    private final Map<String, Set<String>> endRodIdsByLink = new HashMap<String, Set<String>>();

    private final Map<String, ChainPot> potsById = new LinkedHashMap<String, ChainPot>();
    private final Map<String, Set<String>> potIdsByLink = new HashMap<String, Set<String>>();

    private final Map<String, List<BlockKey>> lightBlocksByLink = new HashMap<String, List<BlockKey>>();

    /**
     * Clears every light block recorded for the link, then forgets the list. An unknown link does
     * nothing.
     */
    private void clearLights(String linkId) {
        List<BlockKey> keys = lightBlocksByLink.getOrDefault(linkId, Collections.emptyList());
        for (BlockKey key : keys) {
            clearLightBlock(key);
        }
        lightBlocksByLink.remove(linkId);
    }

    /**
     * Keeps linksById, pairToId and both anchor sets in step. A link is listed under each of its
     * two anchors, so a link whose ends share one block appears once in that set.
     */
    private void addLink(ChainLink link) {
        linksById.put(link.id(), link);
        pairToId.put(link.pairKey(), link.id());
        linksByAnchor.computeIfAbsent(link.first(), ignored -> new HashSet<String>()).add(link.id());
        linksByAnchor.computeIfAbsent(link.second(), ignored -> new HashSet<String>()).add(link.id());
    }

    private void addLantern(ChainLantern lantern) {
        lanternsById.put(lantern.id(), lantern);
        lanternIdsByLink.computeIfAbsent(lantern.linkId(), ignored -> new HashSet<String>()).add(lantern.id());
    }

    private void addFlag(ChainFlag flag) {
        flagsById.put(flag.id(), flag);
        flagIdsByLink.computeIfAbsent(flag.linkId(), ignored -> new HashSet<String>()).add(flag.id());
    }

    private void addEndRod(ChainEndRod endRod) {
        endRodsById.put(endRod.id(), endRod);
        endRodIdsByLink.computeIfAbsent(endRod.linkId(), ignored -> new HashSet<String>()).add(endRod.id());
    }

    private void addPot(ChainPot pot) {
        potsById.put(pot.id(), pot);
        potIdsByLink.computeIfAbsent(pot.linkId(), ignored -> new HashSet<String>()).add(pot.id());
    }

    /**
     * Ids in the per-link set that have no entry in lanternsById are skipped rather than returned
     * as null.
     */
    private List<ChainLantern> getLanterns(String linkId) {
        Set<String> ids = lanternIdsByLink.getOrDefault(linkId, Collections.emptySet());
        List<ChainLantern> lanterns = new ArrayList<ChainLantern>(ids.size());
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
        List<ChainFlag> flags = new ArrayList<ChainFlag>(ids.size());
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
        List<ChainEndRod> endRods = new ArrayList<ChainEndRod>(ids.size());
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
        List<ChainPot> pots = new ArrayList<ChainPot>(ids.size());
        for (String id : ids) {
            ChainPot pot = potsById.get(id);
            if (pot != null) {
                pots.add(pot);
            }
        }
        return pots;
    }

    /**
     * Checks the target segment using the configured exclusion radius. With the default of 0, only
     * a lantern on that exact segment blocks placement.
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

    /**
     * True when any lantern on the link sits within radiusSegments of the target index, inclusive.
     * Example: radius 1 with a target of 5 blocks indices 4, 5 and 6. With radius 0, only the same
     * segment counts.
     */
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
     * A negative config value is raised to 0, so a misconfigured radius never makes the check
     * match nothing.
     */
    private int decorationExclusionRadiusSegments() {
        return Math.max(0, plugin.getConfig().getInt("decoration-exclusion-radius-segments", 0));
    }

    /**
     * Maps progress along a link to a segment index in [0, segmentCount - 1]. Progress is clamped
     * to 0..1 first, and a segment count below 1 is treated as 1. Example: progress 0.5 with 8
     * segments gives floor(4.0) = 4, and progress 1.0 gives 8, which is pulled back to 7 so the
     * end of the chain lands on the last segment.
     */
    private int progressToSegmentIndex(double progress, int segmentCount) {
        int safeSegmentCount = Math.max(1, segmentCount);
        int index = (int) Math.floor(clamp01(progress) * safeSegmentCount);
        // Only progress exactly 1.0 can reach safeSegmentCount; without this cap the index would
        // point one past the last segment.
        if (index >= safeSegmentCount) {
            index = safeSegmentCount - 1;
        }
        return Math.max(0, index);
    }

    /**
     * Ignores displays without a lantern id or with an id that is no longer known. The data is
     * saved before the link is re-rendered so both reflect the removal.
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

        // The location is read before removal so the item drops where the clicked display stood.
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
     * Removes the lantern from both indexes, deleting the per-link set once it is empty so no
     * empty sets pile up. It also clears the lantern's light block. A missing id does nothing.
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

        // The item drops only when the caller asks, a location is known and the config allows it.
        // The config default is on.
        if (dropLantern && dropLocation != null && plugin.getConfig().getBoolean("drop-lantern-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(lantern.material(), 1));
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

        // The plant drops alongside the pot only when the potted material maps back to a plant
        // item. An empty FLOWER_POT yields no plant.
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
     * Order matters here. The link leaves linksById first, so a repeated call returns early and
     * drops nothing twice. Riders are released before decorations and render entities go, and the
     * pair and anchor indexes are cleaned last. Decorations always drop their items when a
     * dropLocation is given, but the chain item itself only drops when dropChain is set.
     */
    private void removeLink(String linkId, boolean dropChain, Location dropLocation) {
        ChainLink link = linksById.remove(linkId);
        if (link == null) {
            return;
        }

        finishZiplinesForLink(linkId);

        // The id set is copied because removeLantern edits lanternIdsByLink, and may delete this
        // very set, while the loop runs.
        for (String lanternId : new ArrayList<String>(lanternIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeLantern(lanternId, true, dropLocation);
        }

        for (String flagId : new ArrayList<String>(flagIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeFlag(flagId, true, dropLocation);
        }

        for (String endRodId : new ArrayList<String>(endRodIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removeEndRod(endRodId, true, dropLocation);
        }

        for (String potId : new ArrayList<String>(potIdsByLink.getOrDefault(linkId, Collections.emptySet()))) {
            removePot(potId, true, dropLocation);
        }

        clearRender(linkId);
        clearLights(linkId);

        // This frees the pair key so the same two anchors can be linked again later.
        pairToId.remove(link.pairKey());
        removeAnchorIndex(link.first(), linkId);
        removeAnchorIndex(link.second(), linkId);

        if (dropChain && dropLocation != null && plugin.getConfig().getBoolean("drop-chain-on-remove", true)) {
            Item dropped = dropLocation.getWorld().dropItemNaturally(dropLocation, new ItemStack(link.material(), 1));
            dropped.setPickupDelay(10);
        }
    }

    /**
     * Ends every live ride on the link and deletes every saved session that points at it, so no
     * session refers to a link that no longer exists. Sessions are written to disk only when one
     * was actually removed.
     */
    private void finishZiplinesForLink(String linkId) {
        boolean sessionsChanged = false;

        // The loop walks a copy of the entries because rides are removed from the map during
        // iteration.
        for (Map.Entry<UUID, ZiplineRide> entry : new ArrayList<Map.Entry<UUID, ZiplineRide>>(ziplineRidesByPlayer.entrySet())) {
            if (!linkId.equals(entry.getValue().linkId)) {
                continue;
            }

            Player player = Bukkit.getPlayer(entry.getKey());
            ziplineRidesByPlayer.remove(entry.getKey());

            if (player != null && player.isOnline()) {
                restoreZiplinePlayer(player, entry.getValue(), false, false);
            }

            // A player whose ride was just ended may also have a saved session. It is removed here
            // so the second loop does not count it twice.
            sessionsChanged |= savedZiplineSessions.remove(entry.getKey()) != null;
        }

        for (Map.Entry<UUID, ZiplineSession> entry : new ArrayList<Map.Entry<UUID, ZiplineSession>>(savedZiplineSessions.entrySet())) {
            if (linkId.equals(entry.getValue().linkId())) {
                savedZiplineSessions.remove(entry.getKey());
                sessionsChanged = true;
            }
        }

        if (sessionsChanged) {
            saveZiplineSessions();
        }

        // The updater stops only when no rides remain on any link, not just on this one.
        if (ziplineRidesByPlayer.isEmpty()) {
            stopZiplineUpdater();
        }
    }

    /**
     * Returns how many links were removed, or 0 when the block anchors none. The id set is copied
     * because removeLink shrinks linksByAnchor for this key. saveAfter lets a caller batch several
     * removals into one save.
     */
    private int removeLinksTouching(BlockKey key, boolean dropChain, boolean saveAfter, Location dropLocation) {
        Set<String> ids = new HashSet<String>(linksByAnchor.getOrDefault(key, Collections.emptySet()));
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
     * Returns the potted block for a plant, or null if none exists. The two azalea names are
     * matched by hand because their potted forms carry a _BUSH suffix that the POTTED_ prefix rule
     * would miss. Names are resolved with matchMaterial, so a missing constant yields null instead
     * of failing.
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
     * This reverses pottedMaterialFor. The result must be an item so it can be dropped as an
     * ItemStack.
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
     * The order does not matter: A-B and B-A produce the same key, so one pair of anchors maps to
     * one entry in pairToId.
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

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public String message(String path) {
        return plugin.message(path);
    }
}
