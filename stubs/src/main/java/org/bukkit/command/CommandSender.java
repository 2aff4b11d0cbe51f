// Stand-in for the Paper server API (org.bukkit.command), not the real server.
package org.bukkit.command;

/** (The real interface extends Permissible, which declares hasPermission.) */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
