// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.StandInBlockData;

/** A small set of the game's materials: the ones the plugin names and a few for test worlds. */
public enum Material implements Keyed {
    // air
    AIR(Flags.AIR | Flags.BLOCK | Flags.ITEM),
    CAVE_AIR(Flags.AIR | Flags.BLOCK),
    VOID_AIR(Flags.AIR | Flags.BLOCK),
    LIGHT(Flags.BLOCK | Flags.ITEM),
    // terrain and plain blocks
    STONE(Flags.SOLID_BLOCK),
    DIRT(Flags.SOLID_BLOCK),
    GRASS_BLOCK(Flags.SOLID_BLOCK),
    REDSTONE_BLOCK(Flags.SOLID_BLOCK),
    CHAIN_COMMAND_BLOCK(Flags.SOLID_BLOCK),
    END_ROD(Flags.SOLID_BLOCK),
    FLOWER_POT(Flags.SOLID_BLOCK),
    // chains
    IRON_CHAIN(Flags.SOLID_BLOCK),
    COPPER_CHAIN(Flags.SOLID_BLOCK),
    EXPOSED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    WEATHERED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    OXIDIZED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    WAXED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    WAXED_EXPOSED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    WAXED_WEATHERED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    WAXED_OXIDIZED_COPPER_CHAIN(Flags.SOLID_BLOCK),
    // lanterns
    LANTERN(Flags.SOLID_BLOCK),
    SOUL_LANTERN(Flags.SOLID_BLOCK),
    COPPER_LANTERN(Flags.SOLID_BLOCK),
    EXPOSED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    WEATHERED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    OXIDIZED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    WAXED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    WAXED_EXPOSED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    WAXED_WEATHERED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    WAXED_OXIDIZED_COPPER_LANTERN(Flags.SOLID_BLOCK),
    // bars
    IRON_BARS(Flags.SOLID_BLOCK),
    COPPER_BARS(Flags.SOLID_BLOCK),
    EXPOSED_COPPER_BARS(Flags.SOLID_BLOCK),
    WEATHERED_COPPER_BARS(Flags.SOLID_BLOCK),
    OXIDIZED_COPPER_BARS(Flags.SOLID_BLOCK),
    WAXED_COPPER_BARS(Flags.SOLID_BLOCK),
    WAXED_EXPOSED_COPPER_BARS(Flags.SOLID_BLOCK),
    WAXED_WEATHERED_COPPER_BARS(Flags.SOLID_BLOCK),
    WAXED_OXIDIZED_COPPER_BARS(Flags.SOLID_BLOCK),
    // lightning rods
    LIGHTNING_ROD(Flags.SOLID_BLOCK),
    EXPOSED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    WEATHERED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    OXIDIZED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    WAXED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    WAXED_EXPOSED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    WAXED_WEATHERED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    WAXED_OXIDIZED_LIGHTNING_ROD(Flags.SOLID_BLOCK),
    // fences, walls, leaves (for the tags)
    OAK_FENCE(Flags.SOLID_BLOCK),
    SPRUCE_FENCE(Flags.SOLID_BLOCK),
    COBBLESTONE_WALL(Flags.SOLID_BLOCK),
    OAK_LEAVES(Flags.SOLID_BLOCK),
    // banners
    WHITE_BANNER(Flags.BLOCK | Flags.ITEM),
    RED_BANNER(Flags.BLOCK | Flags.ITEM),
    // plants and their potted forms
    POPPY(Flags.BLOCK | Flags.ITEM),
    FERN(Flags.BLOCK | Flags.ITEM),
    AZALEA(Flags.SOLID_BLOCK),
    FLOWERING_AZALEA(Flags.SOLID_BLOCK),
    POTTED_POPPY(Flags.BLOCK | Flags.SOLID),
    POTTED_FERN(Flags.BLOCK | Flags.SOLID),
    POTTED_AZALEA_BUSH(Flags.BLOCK | Flags.SOLID),
    POTTED_FLOWERING_AZALEA_BUSH(Flags.BLOCK | Flags.SOLID),
    // soft blocks
    SHORT_GRASS(Flags.BLOCK | Flags.ITEM),
    COBWEB(Flags.BLOCK | Flags.ITEM),
    SNOW(Flags.BLOCK | Flags.ITEM),
    // items that are not blocks
    SHEARS(Flags.ITEM, 238),
    WOODEN_HOE(Flags.ITEM, 59),
    STONE_HOE(Flags.ITEM, 131),
    COPPER_HOE(Flags.ITEM, 190),
    IRON_HOE(Flags.ITEM, 250),
    GOLDEN_HOE(Flags.ITEM, 32),
    DIAMOND_HOE(Flags.ITEM, 1561),
    NETHERITE_HOE(Flags.ITEM, 2031);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final int flags;
    private final short maxDurability;
    private final NamespacedKey key;

    Material(int flags) {
        this(flags, 0);
    }

    Material(int flags, int maxDurability) {
        this.flags = flags;
        this.maxDurability = (short) maxDurability;
        this.key = new NamespacedKey(NamespacedKey.MINECRAFT, name().toLowerCase(Locale.ROOT));
    }

    /** Strips "minecraft:", upper-cases, turns spaces into "_" and drops other non-word characters. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isAir() {
        return (flags & Flags.AIR) != 0;
    }

    public boolean isBlock() {
        return (flags & Flags.BLOCK) != 0;
    }

    public boolean isItem() {
        return (flags & Flags.ITEM) != 0;
    }

    /** True when the block has a collision box. */
    public boolean isSolid() {
        // Read from a flag fixed per constant in this stub; Bukkit takes solidity from the game's
        // own block data.
        return (flags & Flags.SOLID) != 0;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return StandInBlockData.create(this);
    }

    private static final class Flags {
        static final int BLOCK = 1;
        static final int ITEM = 2;
        static final int AIR = 4;
        static final int SOLID = 8;
        static final int SOLID_BLOCK = BLOCK | ITEM | SOLID;
    }
}
