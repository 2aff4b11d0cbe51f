// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    double getEyeHeight();

    /** A new location at the eyes, looking where the entity looks. */
    Location getEyeLocation();

    boolean isCollidable();

    void setCollidable(boolean collidable);
}
