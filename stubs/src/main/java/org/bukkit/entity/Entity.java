// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** (The real interface also extends Metadatable and Nameable.) */
public interface Entity extends CommandSender, PersistentDataHolder {
    /** A new copy of where the entity is (feet), with its yaw and pitch. */
    Location getLocation();

    /** A copy of the entity's motion per tick. */
    Vector getVelocity();

    void setVelocity(Vector velocity);

    double getHeight();

    double getWidth();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    World getWorld();

    boolean teleport(Location location);

    /** The number the server gave the entity when it appeared. */
    int getEntityId();

    UUID getUniqueId();

    float getFallDistance();

    void setFallDistance(float distance);

    void remove();

    boolean isDead();

    boolean isValid();

    boolean hasGravity();

    void setGravity(boolean gravity);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    boolean isSilent();

    void setSilent(boolean flag);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);
}
