// Stand-in for the Paper server API (org.bukkit.event.block), not the real server.
package org.bukkit.event.block;

/**
 * Only RIGHT_CLICK_BLOCK exists here; Paper also has the left-click, air-click and PHYSICAL
 * actions.
 */
public enum Action {
    RIGHT_CLICK_BLOCK
}
