// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
