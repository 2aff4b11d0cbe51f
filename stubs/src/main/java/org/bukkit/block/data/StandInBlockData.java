// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.data.type.Chain;

/**
 * Block data of the stand-in: plain data, LIGHT (Levelled) and chains (Chain).
 * Material.createBlockData is the way to get one.
 */
public abstract class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** Fresh data for the material, with the state string applied (see Material.createBlockData(String)). */
    public static BlockData create(Material material, String data) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        StandInBlockData result;
        if (material == Material.LIGHT) {
            result = new Light(material);
        } else if (material.name().endsWith("_CHAIN")) {
            result = new ChainData(material);
        } else {
            result = new Plain(material);
        }
        if (data != null && !data.isBlank()) {
            result.applyState(data.trim());
        }
        return result;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        Map<String, String> state = state();
        if (!state.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : state.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                text.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            text.append(']');
        }
        return text.toString();
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlockData that && getAsString().equals(that.getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    /** The properties shown by getAsString, in order. */
    abstract Map<String, String> state();

    /** Sets one property; IllegalArgumentException for an unknown property or a bad value. */
    abstract void setProperty(String name, String value);

    private void applyState(String data) {
        int open = data.indexOf('[');
        String prefix = open < 0 ? data : data.substring(0, open);
        if (!prefix.isBlank()) {
            Material named = Material.matchMaterial(prefix.trim());
            if (named != material) {
                throw new IllegalArgumentException("Block data " + data + " is not for " + material);
            }
        }
        if (open < 0) {
            return;
        }
        if (!data.endsWith("]")) {
            throw new IllegalArgumentException("Malformed block data: " + data);
        }
        String body = data.substring(open + 1, data.length() - 1).trim();
        if (body.isEmpty()) {
            return;
        }
        for (String part : body.split(",")) {
            int equals = part.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Malformed block data: " + data);
            }
            setProperty(part.substring(0, equals).trim().toLowerCase(Locale.ROOT),
                    part.substring(equals + 1).trim().toLowerCase(Locale.ROOT));
        }
    }

    static boolean parseBoolean(String name, String value) {
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        throw new IllegalArgumentException("Bad value for " + name + ": " + value);
    }

    static final class Plain extends StandInBlockData {
        Plain(Material material) {
            super(material);
        }

        @Override
        Map<String, String> state() {
            return Collections.emptyMap();
        }

        @Override
        void setProperty(String name, String value) {
            throw new IllegalArgumentException(getMaterial() + " has no property " + name);
        }
    }

    static final class Light extends StandInBlockData implements Levelled, Waterlogged {
        private int level = 15;
        private boolean waterlogged;

        Light(Material material) {
            super(material);
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > getMaximumLevel()) {
                throw new IllegalArgumentException("Level must be 0.." + getMaximumLevel() + ": " + level);
            }
            this.level = level;
        }

        @Override
        public int getMaximumLevel() {
            return 15;
        }

        @Override
        public boolean isWaterlogged() {
            return waterlogged;
        }

        @Override
        public void setWaterlogged(boolean waterlogged) {
            this.waterlogged = waterlogged;
        }

        @Override
        Map<String, String> state() {
            Map<String, String> state = new LinkedHashMap<>();
            state.put("level", Integer.toString(level));
            if (waterlogged) {
                state.put("waterlogged", "true");
            }
            return state;
        }

        @Override
        void setProperty(String name, String value) {
            switch (name) {
                case "level" -> {
                    try {
                        setLevel(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad value for level: " + value);
                    }
                }
                case "waterlogged" -> waterlogged = parseBoolean(name, value);
                default -> throw new IllegalArgumentException(getMaterial() + " has no property " + name);
            }
        }
    }

    static final class ChainData extends StandInBlockData implements Chain {
        private static final Set<Axis> AXES = Collections.unmodifiableSet(EnumSet.allOf(Axis.class));

        private Axis axis = Axis.Y;
        private boolean waterlogged;

        ChainData(Material material) {
            super(material);
        }

        @Override
        public Axis getAxis() {
            return axis;
        }

        @Override
        public void setAxis(Axis axis) {
            if (axis == null) {
                throw new IllegalArgumentException("Axis cannot be null");
            }
            this.axis = axis;
        }

        @Override
        public Set<Axis> getAxes() {
            return AXES;
        }

        @Override
        public boolean isWaterlogged() {
            return waterlogged;
        }

        @Override
        public void setWaterlogged(boolean waterlogged) {
            this.waterlogged = waterlogged;
        }

        @Override
        Map<String, String> state() {
            Map<String, String> state = new LinkedHashMap<>();
            state.put("axis", axis.name().toLowerCase(Locale.ROOT));
            if (waterlogged) {
                state.put("waterlogged", "true");
            }
            return state;
        }

        @Override
        void setProperty(String name, String value) {
            switch (name) {
                case "axis" -> {
                    try {
                        setAxis(Axis.valueOf(value.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("Bad value for axis: " + value);
                    }
                }
                case "waterlogged" -> waterlogged = parseBoolean(name, value);
                default -> throw new IllegalArgumentException(getMaterial() + " has no property " + name);
            }
        }
    }
}
