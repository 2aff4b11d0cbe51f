// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** (The real interface also extends Metadatable, Nameable and PersistentDataHolder.) */
public interface Entity extends CommandSender {
    /** A new copy of where the entity is (feet), with its yaw and pitch. */
    Location getLocation();

    /** A copy of the entity's motion per tick. */
    Vector getVelocity();

    void setVelocity(Vector velocity);

    BoundingBox getBoundingBox();

    World getWorld();

    boolean teleport(Location location);

    /** The number the server gave the entity when it appeared. */
    int getEntityId();

    UUID getUniqueId();

    void setFallDistance(float distance);

    void remove();

    boolean isValid();

    boolean hasGravity();

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    boolean addScoreboardTag(String tag);

    /** The entity's own container: values set on it stay with the entity. */
    PersistentDataContainer getPersistentDataContainer();
}
