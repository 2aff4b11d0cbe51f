// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

final class StandInSound implements Sound {
    private final String name;
    private final NamespacedKey key;

    StandInSound(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
