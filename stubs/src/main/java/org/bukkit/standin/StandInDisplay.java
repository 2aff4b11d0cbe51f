// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.joml.Matrix4f;

/** A display entity. Its look is for clients only: the stand-in accepts these settings and keeps none. */
public abstract class StandInDisplay extends StandInEntity implements Display {
    protected StandInDisplay(StandInWorld world, Location location, UUID uuid, int entityId, String typeName) {
        super(world, location, uuid, entityId, typeName);
        this.gravity = false;
    }

    @Override
    public void setTransformationMatrix(Matrix4f transformationMatrix) {
    }

    @Override
    public void setInterpolationDuration(int duration) {
    }

    @Override
    public void setInterpolationDelay(int ticks) {
    }

    @Override
    public void setTeleportDuration(int duration) {
    }

    @Override
    public void setViewRange(float range) {
    }

    @Override
    public void setShadowRadius(float radius) {
    }

    @Override
    public void setShadowStrength(float strength) {
    }

    @Override
    public void setBillboard(Billboard billboard) {
    }
}
