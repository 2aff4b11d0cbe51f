// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> FENCES = StandInTag.ofMaterials("fences", name -> name.endsWith("_FENCE"));
    Tag<Material> WALLS = StandInTag.ofMaterials("walls", name -> name.endsWith("_WALL"));
    Tag<Material> LEAVES = StandInTag.ofMaterials("leaves", name -> name.endsWith("_LEAVES"));

    boolean isTagged(T item);

    Set<T> getValues();
}
