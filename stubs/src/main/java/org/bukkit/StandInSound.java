// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

/** A sound constant; it prints as its field name. */
record StandInSound(String name) implements Sound {
    @Override
    public String toString() {
        return name;
    }
}
