// Stand-in for the Paper server API (org.bukkit.event.player), not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired while the leaving player is still online. */
public class PlayerQuitEvent extends PlayerEvent {
    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }

    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage;
    }
}
