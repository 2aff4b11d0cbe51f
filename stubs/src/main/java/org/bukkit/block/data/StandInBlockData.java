// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data;

import java.util.Locale;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.data.type.Chain;

/** Block data of the stand-in: plain data, LIGHT (Levelled) and chains (Chain). */
public class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** Fresh default data for the material (Material.createBlockData). */
    public static BlockData create(Material material) {
        if (material == Material.LIGHT) {
            return new Light(material);
        }
        return material.name().endsWith("_CHAIN") ? new ChainData(material) : new StandInBlockData(material);
    }

    /** The data getAsString printed, e.g. "minecraft:light[level=10]". */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        Material material = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Unknown block '" + text + "'");
        }
        StandInBlockData data = (StandInBlockData) create(material);
        // Text with '[' but no closing ']' keeps only the material here and drops the properties,
        // where the real server rejects it.
        if (open >= 0 && text.endsWith("]")) {
            for (String part : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] property = part.trim().toLowerCase(Locale.ROOT).split("=", 2);
                data.setProperty(property[0], property.length > 1 ? property[1] : "");
            }
        }
        return data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        return material.getKey() + state();
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The properties in brackets, or "". */
    String state() {
        // Plain data prints no properties and accepts none through setProperty, unlike the real
        // server, whose getAsString lists every state property of the block.
        return "";
    }

    void setProperty(String name, String value) {
        throw new IllegalArgumentException(material + " has no property " + name);
    }

    static final class Light extends StandInBlockData implements Levelled {
        private int level = 15;

        Light(Material material) {
            super(material);
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > 15) {
                throw new IllegalArgumentException("Level must be 0..15: " + level);
            }
            this.level = level;
        }

        @Override
        String state() {
            // The real light data also prints waterlogged, as does the real chain data; here only
            // the level, or in ChainData only the axis, is printed.
            return "[level=" + level + "]";
        }

        @Override
        void setProperty(String name, String value) {
            if (!name.equals("level")) {
                super.setProperty(name, value);
            }
            try {
                setLevel(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad value for level: " + value);
            }
        }
    }

    static final class ChainData extends StandInBlockData implements Chain {
        private Axis axis = Axis.Y;

        ChainData(Material material) {
            super(material);
        }

        @Override
        public void setAxis(Axis axis) {
            if (axis == null) {
                throw new IllegalArgumentException("Axis cannot be null");
            }
            this.axis = axis;
        }

        @Override
        String state() {
            return "[axis=" + axis.name().toLowerCase(Locale.ROOT) + "]";
        }

        @Override
        void setProperty(String name, String value) {
            if (!name.equals("axis")) {
                super.setProperty(name, value);
            }
            setAxis(Axis.valueOf(value.toUpperCase(Locale.ROOT)));
        }
    }
}
