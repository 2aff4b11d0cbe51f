// Stand-in for the Paper server API (org.bukkit.event), not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
