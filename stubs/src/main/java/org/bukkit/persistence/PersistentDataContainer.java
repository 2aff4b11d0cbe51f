// Stand-in for the Paper server API (org.bukkit.persistence), not the real server.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value of the type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /**
     * The value, or null when none is stored.
     *
     * @throws IllegalArgumentException when the stored value is of another type
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
