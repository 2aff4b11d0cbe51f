// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/** A square border around a centre; by default as large as a vanilla world's. */
public final class StandInWorldBorder implements WorldBorder {
    private final StandInWorld world;
    private double centerX;
    private double centerZ;
    private double size = 59_999_968.0D;

    StandInWorldBorder(StandInWorld world) {
        this.world = world;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0.0D, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double size) {
        this.size = size;
    }

    @Override
    public boolean isInside(Location location) {
        if (location.getWorld() != world) {
            return false;
        }
        double half = size / 2.0D;
        return location.getX() >= centerX - half && location.getX() < centerX + half
                && location.getZ() >= centerZ - half && location.getZ() < centerZ + half;
    }
}
