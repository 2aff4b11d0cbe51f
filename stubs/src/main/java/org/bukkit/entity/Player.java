// Stand-in for the Paper server API (org.bukkit.entity), not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

/** (The real interface also extends OfflinePlayer, Conversable and more.) */
public interface Player extends HumanEntity {
    boolean isOnline();

    boolean isSneaking();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
