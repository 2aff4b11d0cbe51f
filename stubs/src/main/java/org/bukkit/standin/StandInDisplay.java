// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.joml.Matrix4f;

/** The settings a display entity keeps; the transformation is stored as the matrix given. */
public abstract class StandInDisplay extends StandInEntity implements Display {
    private Matrix4f transformation = new Matrix4f();
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private Billboard billboard = Billboard.FIXED;

    protected StandInDisplay(StandInWorld world, Location location, UUID uuid, int entityId) {
        super(world, location, uuid, entityId);
        this.gravity = false;
    }

    @Override
    public void setTransformationMatrix(Matrix4f transformationMatrix) {
        this.transformation = new Matrix4f(transformationMatrix);
    }

    /** A copy of the stored transformation. */
    public Matrix4f getTransformationMatrix() {
        return new Matrix4f(transformation);
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setInterpolationDuration(int duration) {
        this.interpolationDuration = duration;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int duration) {
        this.teleportDuration = Math.max(0, Math.min(59, duration));
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }

    @Override
    public void setShadowRadius(float radius) {
        this.shadowRadius = radius;
    }

    @Override
    public float getShadowStrength() {
        return shadowStrength;
    }

    @Override
    public void setShadowStrength(float strength) {
        this.shadowStrength = strength;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
