// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** An interface since 1.21.3; the constants are the sounds the plugin and the stand-in use. */
public interface Sound extends Keyed {
    Sound BLOCK_CHAIN_BREAK = new StandInSound("BLOCK_CHAIN_BREAK", "block.chain.break");
    Sound BLOCK_CHAIN_FALL = new StandInSound("BLOCK_CHAIN_FALL", "block.chain.fall");
    Sound BLOCK_CHAIN_HIT = new StandInSound("BLOCK_CHAIN_HIT", "block.chain.hit");
    Sound BLOCK_CHAIN_PLACE = new StandInSound("BLOCK_CHAIN_PLACE", "block.chain.place");
    Sound BLOCK_CHAIN_STEP = new StandInSound("BLOCK_CHAIN_STEP", "block.chain.step");
    Sound ENTITY_ITEM_BREAK = new StandInSound("ENTITY_ITEM_BREAK", "entity.item.break");
    Sound ENTITY_ITEM_PICKUP = new StandInSound("ENTITY_ITEM_PICKUP", "entity.item.pickup");

    String name();

    /** Resolves a constant by its field name; IllegalArgumentException when there is none. */
    @Deprecated
    static Sound valueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        try {
            Field field = Sound.class.getField(name);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Sound.class) {
                return (Sound) field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // falls through to the exception below
        }
        throw new IllegalArgumentException("No sound constant " + name);
    }
}
