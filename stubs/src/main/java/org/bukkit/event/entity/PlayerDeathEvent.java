// Stand-in for the Paper server API (org.bukkit.event.entity), not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Paper's also has the death message and keep-inventory settings; this stub has neither.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
