// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

public interface WorldBorder {
    World getWorld();

    Location getCenter();

    void setCenter(double x, double z);

    double getSize();

    void setSize(double size);

    boolean isInside(Location location);
}
