/*
 * Immutable link between two block keys with a material; it can test whether a block is one of its
 * ends and can build a key for its endpoint pair that does not depend on their order.
 */
package me.openai.hangingchains;

import org.bukkit.Material;

public final class ChainLink {
    private final String id;
    private final BlockKey first;
    private final BlockKey second;
    private final Material material;

    public ChainLink(String id, BlockKey first, BlockKey second, Material material) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.material = material;
    }

    public String id() {
        return id;
    }

    public BlockKey first() {
        return first;
    }

    public BlockKey second() {
        return second;
    }

    public Material material() {
        return material;
    }

    /**
     * True when the key equals either endpoint; first and second must be non-null or this throws.
     */
    public boolean touches(BlockKey key) {
        return first.equals(key) || second.equals(key);
    }

    /**
     * Orders the endpoints with compareTo, so a link from A to B and one from B to A give the same
     * string; for example, keys whose paths are "a" and "b" yield "a|b" either way.
     */
    public String pairKey() {
        if (first.compareTo(second) <= 0) {
            return first.asPath() + "|" + second.asPath();
        }
        return second.asPath() + "|" + first.asPath();
    }
}
