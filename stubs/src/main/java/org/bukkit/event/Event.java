// Stand-in for the Paper server API (org.bukkit.event), not the real server.
package org.bukkit.event;

/** Base of all events. The stand-in's event bus finds handlers by reflection, so no HandlerList is needed. */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
