// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.joml.Matrix4f;

/** A display entity. Its look is for clients only: the stand-in keeps these settings and draws nothing. */
public abstract class StandInDisplay extends StandInEntity implements Display {
    protected StandInDisplay(StandInWorld world, Location location, UUID uuid, int entityId, String typeName) {
        super(world, location, uuid, entityId, typeName);
        this.gravity = false;
    }

    private final Matrix4f transformation = new Matrix4f();
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private Billboard billboard = Billboard.FIXED;

    @Override
    public void setTransformationMatrix(Matrix4f transformationMatrix) {
        transformation.set(transformationMatrix);
    }

    @Override
    public void setInterpolationDuration(int duration) {
        this.interpolationDuration = duration;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public void setTeleportDuration(int duration) {
        this.teleportDuration = duration;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    @Override
    public void setShadowRadius(float radius) {
        this.shadowRadius = radius;
    }

    @Override
    public void setShadowStrength(float strength) {
        this.shadowStrength = strength;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
