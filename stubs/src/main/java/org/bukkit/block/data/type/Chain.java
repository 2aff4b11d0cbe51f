// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Orientable;

/** (The real interface also extends Waterlogged.) */
public interface Chain extends Orientable {
}
