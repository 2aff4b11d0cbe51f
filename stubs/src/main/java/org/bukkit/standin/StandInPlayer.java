// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A player. It keeps its state while offline, so a player who joins again is where they left.
 * Each tick it moves by its velocity; with gravity on it also falls until it stands on a solid block.
 */
public final class StandInPlayer extends StandInEntity implements Player {
    private static final double EYE_HEIGHT = 1.62D;
    private static final double GRAVITY = 0.08D;
    private static final double VERTICAL_DRAG = 0.98D;
    private static final double AIR_DRAG = 0.91D;
    private static final double GROUND_DRAG = 0.546D;

    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private ItemStack hand = new ItemStack(Material.AIR);
    /** The main hand: the stack returned is the hand's own; setting stores a copy, as the real server does. */
    private final PlayerInventory inventory = new PlayerInventory() {
        @Override
        public ItemStack getItemInMainHand() {
            return hand;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            hand = item == null ? new ItemStack(Material.AIR) : item.clone();
        }
    };
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private boolean collidable = true;
    private boolean onGround;
    private GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(StandInWorld world, String name, Location location, int entityId) {
        super(world, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), entityId, "player");
        this.name = name;
    }

    public String getName() {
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

    // ----- messages, permissions -----

    /** Records the message and prints it on the console as "[name] text"; offline players get nothing. */
    @Override
    public void sendMessage(String message) {
        if (online) {
            messages.add(message);
            world.getServer().print("[" + name + "] " + message);
        }
    }

    /** Every message this player received, oldest first. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    boolean isOp() {
        return op;
    }

    void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public boolean hasPermission(String node) {
        return world.getServer().hasPermission(node, op, permissions);
    }

    /** Grants (true) or denies (false) a permission to this player alone; null returns it to the default. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(node.toLowerCase(Locale.ROOT), value);
        }
    }

    // ----- body -----

    @Override
    public BoundingBox getBoundingBox() {
        // Always 1.8 high, sneaking or not; Paper makes a sneaking player 1.5 high.
        return new BoundingBox(location.getX() - 0.3D, location.getY(), location.getZ() - 0.3D,
                location.getX() + 0.3D, location.getY() + 1.8D, location.getZ() + 0.3D);
    }

    @Override
    public double getEyeHeight() {
        // Stays 1.62 while sneaking; Paper gives 1.27 then.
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

    void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    void setGameMode(GameMode mode) {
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

    /** Sounds played to this player alone, as "sound category volume pitch". */
    public List<String> getSoundsPlayed() {
        return Collections.unmodifiableList(sounds);
    }

    // ----- moving -----

    /** Fires PlayerTeleportEvent; moves there unless it was cancelled. */
    @Override
    public boolean teleport(Location target) {
        if (!online || world.getServer().callEvent(new PlayerTeleportEvent(this)).isCancelled()) {
            return false;
        }
        // The event cannot redirect the player here; Paper moves to the event's destination, which
        // listeners may change.
        moveTo(target);
        return true;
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
        // Only landing in the player's own column is checked; walls, ceilings and the player's
        // width block nothing here, unlike the real server.
        location.add(velocity);
        if (gravity) {
            Double ground = velocity.getY() <= 0.0D ? groundBetween(oldY, location.getY()) : null;
            if (ground != null) {
                location.setY(ground);
                velocity.setY(0.0D);
                onGround = true;
            } else {
                onGround = false;
                velocity.setY((velocity.getY() - GRAVITY) * VERTICAL_DRAG);
            }
        } else {
            onGround = false;
            velocity.setY(velocity.getY() * VERTICAL_DRAG);
        }
        double drag = onGround ? GROUND_DRAG : AIR_DRAG;
        velocity = new Vector(settle(velocity.getX() * drag), settle(velocity.getY()), settle(velocity.getZ() * drag));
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
