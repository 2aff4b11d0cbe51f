// Stand-in for the Paper server API (io.papermc.paper.event.player), not the real server.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player left-clicks (attacks) an entity, before the attack happens. Paper-only. */
public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked) {
        super(player);
        this.attacked = attacked;
    }

    public Entity getAttacked() {
        return attacked;
    }
}
