// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    /**
     * Only FIXED exists here; Paper also lists the other display transforms.
     */
    enum ItemDisplayTransform {
        FIXED
    }

    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform display);
}
