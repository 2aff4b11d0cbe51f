// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * What every stand-in entity has: position, motion, gravity, persistence, a data container.
 * Fall distance, invulnerability and scoreboard tags are kept for the entity; nothing in the stand-in acts on them.
 */
public abstract class StandInEntity implements Entity {
    protected final StandInWorld world;
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean gravity = true;
    private final String typeName;
    private final UUID uuid;
    private final int entityId;
    private final StandInDataContainer data = new StandInDataContainer();
    private boolean persistent = true;
    private float fallDistance;
    private boolean invulnerable;
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private boolean removed;

    protected StandInEntity(StandInWorld world, Location location, UUID uuid, int entityId, String typeName) {
        this.world = world;
        this.uuid = uuid;
        this.entityId = entityId;
        this.typeName = typeName;
        moveTo(location);
    }

    /** The kind's name as saved and listed, e.g. "block_display". */
    public final String getTypeName() {
        return typeName;
    }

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

    /** Players have a size; other entities give a zero-size box at their location. */
    @Override
    public BoundingBox getBoundingBox() {
        // Items and interactions get zero size too; Paper sizes them by type, an interaction by
        // its width and height.
        return new BoundingBox(location.getX(), location.getY(), location.getZ(), location.getX(), location.getY(), location.getZ());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location target) {
        if (removed) {
            return false;
        }
        moveTo(target);
        return true;
    }

    /** Sets the position, in this (the only) world. */
    protected void moveTo(Location target) {
        // Any other world in the target is replaced by this one; Paper would move the entity
        // there.
        location = target.clone();
        location.setWorld(world);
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
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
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
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Only players keep messages. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return world.getServer().hasPermission(name, false, null);
    }
}
