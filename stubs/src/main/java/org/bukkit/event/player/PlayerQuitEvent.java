// Stand-in for the Paper server API (org.bukkit.event.player), not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired while the leaving player is still online. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Paper's also carries a quit message; this stub has none.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
