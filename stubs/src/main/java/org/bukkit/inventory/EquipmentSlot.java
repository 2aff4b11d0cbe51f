// Stand-in for the Paper server API (org.bukkit.inventory), not the real server.
package org.bukkit.inventory;

/**
 * Only HAND exists here; Paper also has OFF_HAND and the armor slots.
 */
public enum EquipmentSlot {
    HAND
}
