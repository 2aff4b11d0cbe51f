// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

/** An invisible hitbox that players can click. */
public interface Interaction extends Entity {
    float getInteractionWidth();

    void setInteractionWidth(float width);

    float getInteractionHeight();

    void setInteractionHeight(float height);

    boolean isResponsive();

    void setResponsive(boolean response);
}
