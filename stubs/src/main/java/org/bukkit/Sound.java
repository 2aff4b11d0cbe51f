// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.lang.reflect.Field;

/** An interface since 1.21.3; the constants are the sounds the plugin plays. */
public interface Sound {
    Sound BLOCK_CHAIN_PLACE = new StandInSound("BLOCK_CHAIN_PLACE");
    Sound BLOCK_CHAIN_STEP = new StandInSound("BLOCK_CHAIN_STEP");
    Sound ENTITY_ITEM_BREAK = new StandInSound("ENTITY_ITEM_BREAK");

    /** Resolves a constant by its field name; IllegalArgumentException when there is none. */
    @Deprecated
    static Sound valueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        try {
            Field field = Sound.class.getField(name);
            if (field.getType() == Sound.class) {
                return (Sound) field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // falls through to the exception below
        }
        throw new IllegalArgumentException("No sound constant " + name);
    }
}
