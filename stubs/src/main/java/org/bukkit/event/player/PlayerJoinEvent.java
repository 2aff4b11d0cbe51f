// Stand-in for the Paper server API (org.bukkit.event.player), not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Paper's also carries a join message; this stub has none.
     */
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
