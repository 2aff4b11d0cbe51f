// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.joml.Matrix4f;

public interface Display extends Entity {
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** Stores the transformation (the real server decomposes it into a Transformation). */
    void setTransformationMatrix(Matrix4f transformationMatrix);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int duration);

    float getViewRange();

    void setViewRange(float range);

    float getShadowRadius();

    void setShadowRadius(float radius);

    float getShadowStrength();

    void setShadowStrength(float strength);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);
}
