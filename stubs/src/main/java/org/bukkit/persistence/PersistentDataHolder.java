// Stand-in for the Paper server API (org.bukkit.persistence), not the real server.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    /** The holder's own container: values set on it stay with the holder. */
    PersistentDataContainer getPersistentDataContainer();
}
