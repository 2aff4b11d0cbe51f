// Stand-in for the Paper server API (org.bukkit.event), not the real server.
package org.bukkit.event;

/**
 * Base of all events. The stand-in's event bus finds handlers by reflection, so no HandlerList is
 * needed. The cancelled flag serves the events that implement {@link Cancellable}.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
