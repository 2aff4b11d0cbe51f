// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Interaction;

/** A clickable hitbox of a width and height. */
public final class StandInInteraction extends StandInEntity implements Interaction {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean responsive;

    StandInInteraction(StandInWorld world, Location location, UUID uuid, int entityId) {
        super(world, location, uuid, entityId, "interaction");
        this.gravity = false;
    }

    float getInteractionWidth() {
        return width;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    float getInteractionHeight() {
        return height;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }

    @Override
    public void setResponsive(boolean response) {
        this.responsive = response;
    }
}
