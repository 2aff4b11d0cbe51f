// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    GameMode getGameMode();

    PlayerInventory getInventory();
}
