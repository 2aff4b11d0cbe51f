// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
