// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** What every stand-in entity has: position, motion, flags, tags, a data container. */
public abstract class StandInEntity implements Entity {
    protected StandInWorld world;
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    private final UUID uuid;
    private final int entityId;
    private final StandInDataContainer data = new StandInDataContainer();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    protected boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean silent;
    protected float fallDistance;
    protected boolean onGround;
    protected boolean removed;

    protected StandInEntity(StandInWorld world, Location location, UUID uuid, int entityId) {
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
        this.uuid = uuid;
        this.entityId = entityId;
    }

    /** The kind's name as saved and listed, e.g. "block_display". */
    public abstract String getTypeName();

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public double getHeight() {
        return 0.0D;
    }

    @Override
    public double getWidth() {
        return 0.0D;
    }

    /** A box of the entity's width and height standing on its location. */
    @Override
    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2.0D;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + getHeight(), location.getZ() + half);
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Moves the entity (to another world too, when the location names one). */
    @Override
    public boolean teleport(Location target) {
        if (removed) {
            return false;
        }
        moveTo(target);
        return true;
    }

    protected void moveTo(Location target) {
        Location destination = target.clone();
        if (destination.getWorld() == null) {
            destination.setWorld(world);
        }
        if (destination.getWorld() != world && destination.getWorld() instanceof StandInWorld other) {
            boolean present = world.getEntity(uuid) == this;
            world.removeEntity(this);
            world = other;
            if (present) {
                other.addEntity(this);
            }
        }
        location = destination;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed && world.getEntity(uuid) == this;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.size() < 1024 && scoreboardTags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return scoreboardTags.remove(tag);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public StandInDataContainer getDataContainer() {
        return data;
    }

    // ----- CommandSender -----

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(String... lines) {
        for (String line : lines) {
            sendMessage(line);
        }
    }

    /** Every message this entity received, oldest first. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    protected void recordMessage(String message) {
        messages.add(message);
    }

    @Override
    public Server getServer() {
        return world.getServer();
    }

    @Override
    public String getName() {
        return getTypeName();
    }

    @Override
    public boolean hasPermission(String name) {
        return world.getServer().hasPermission(name, isOp(), null);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInEntity entity && entity.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ",uuid=" + uuid + "}";
    }
}
