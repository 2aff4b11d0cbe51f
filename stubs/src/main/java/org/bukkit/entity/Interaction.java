// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

/** An invisible hitbox that players can click. */
public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean response);
}
