// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player. It keeps its state while offline, so a player who joins again is where they left.
 * Each tick it moves by its velocity; with gravity on it also falls until it stands on a solid block.
 */
public final class StandInPlayer extends StandInEntity implements Player {
    public static final double EYE_HEIGHT = 1.62D;
    private static final double GRAVITY = 0.08D;
    private static final double VERTICAL_DRAG = 0.98D;
    private static final double AIR_DRAG = 0.91D;
    private static final double GROUND_DRAG = 0.546D;

    private final String name;
    private final StandInInventory inventory = new StandInInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private boolean collidable = true;
    private GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(StandInWorld world, String name, Location location, int entityId) {
        super(world, location, offlineUuid(name), entityId);
        this.name = name;
    }

    /** The id an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getTypeName() {
        return "player";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    // ----- online state -----

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (online) {
            world.addEntity(this);
        } else {
            world.removeEntity(this);
        }
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove a player; they quit instead");
    }

    // ----- messages, permissions -----

    /** Records the message and prints it on the console as "[name] text"; offline players get nothing. */
    @Override
    public void sendMessage(String message) {
        if (!online) {
            return;
        }
        recordMessage(message);
        world.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public boolean hasPermission(String node) {
        return world.getServer().hasPermission(node, op, permissions);
    }

    /** Grants (true) or denies (false) a permission to this player alone; null returns it to the default. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node.toLowerCase(java.util.Locale.ROOT));
        } else {
            permissions.put(node.toLowerCase(java.util.Locale.ROOT), value);
        }
    }

    // ----- body -----

    @Override
    public double getWidth() {
        return 0.6D;
    }

    @Override
    public double getHeight() {
        return 1.8D;
    }

    @Override
    public double getEyeHeight() {
        return EYE_HEIGHT;
    }

    @Override
    public Location getEyeLocation() {
        return location.clone().add(0.0D, EYE_HEIGHT, 0.0D);
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound + " " + category + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound, SoundCategory.MASTER, volume, pitch);
    }

    /** Sounds played to this player alone, as "sound category volume pitch". */
    public List<String> getSoundsPlayed() {
        return Collections.unmodifiableList(sounds);
    }

    // ----- moving -----

    /** Fires PlayerTeleportEvent; moves to the event's destination unless it was cancelled. */
    @Override
    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) {
            return false;
        }
        Location destination = target.clone();
        if (destination.getWorld() == null) {
            destination.setWorld(world);
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination, cause);
        world.getServer().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    /** Sets the position without any event (loading, first join). */
    void place(Location target) {
        moveTo(target);
    }

    /**
     * One tick of movement: add the velocity to the position; with gravity, land on the top of a
     * solid block passed on the way down, or else fall faster; then apply drag.
     */
    void tickMovement() {
        if (!online) {
            return;
        }
        double oldY = location.getY();
        location.add(velocity);
        if (gravity) {
            Double ground = velocity.getY() <= 0.0D ? groundBetween(oldY, location.getY()) : null;
            if (ground != null) {
                location.setY(ground);
                velocity.setY(0.0D);
                onGround = true;
                fallDistance = 0.0F;
            } else {
                onGround = false;
                if (location.getY() < oldY) {
                    fallDistance += (float) (oldY - location.getY());
                }
                velocity.setY((velocity.getY() - GRAVITY) * VERTICAL_DRAG);
            }
        } else {
            onGround = false;
            velocity.setY(velocity.getY() * VERTICAL_DRAG);
        }
        double drag = onGround ? GROUND_DRAG : AIR_DRAG;
        velocity.setX(settle(velocity.getX() * drag));
        velocity.setZ(settle(velocity.getZ() * drag));
        velocity.setY(settle(velocity.getY()));
    }

    private static double settle(double value) {
        return Math.abs(value) < 0.003D ? 0.0D : value;
    }

    /** The top of the highest solid block in the player's column whose top lies in [newY, oldY], or null. */
    private Double groundBetween(double oldY, double newY) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        for (int y = (int) Math.floor(oldY + 1.0E-7D) - 1; y + 1 >= newY - 1.0E-7D && y >= world.getMinHeight(); y--) {
            if (world.getType(x, y, z).isSolid()) {
                return (double) (y + 1);
            }
        }
        return null;
    }
}
