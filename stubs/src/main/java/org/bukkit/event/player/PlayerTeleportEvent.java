// Stand-in for the Paper server API (org.bukkit.event.player), not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired synchronously by {@code Player.teleport}. (The real class extends PlayerMoveEvent.) */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    /**
     * Unlike Paper's, this event has no from, to or teleport cause.
     */
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
