// Stand-in for the Paper server API (org.bukkit.persistence), not the real server.
package org.bukkit.persistence;

/** Handed to PersistentDataType conversions; makes new containers for nested values. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
