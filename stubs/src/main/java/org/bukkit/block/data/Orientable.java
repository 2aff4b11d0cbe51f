// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
}
