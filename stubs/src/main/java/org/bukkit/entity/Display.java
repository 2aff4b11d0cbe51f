// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.joml.Matrix4f;

public interface Display extends Entity {
    /**
     * Only FIXED exists here; Bukkit also has VERTICAL, HORIZONTAL and CENTER.
     */
    enum Billboard {
        FIXED
    }

    void setTransformationMatrix(Matrix4f transformationMatrix);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setBillboard(Billboard billboard);
}
