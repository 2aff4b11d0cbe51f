// Stand-in for the Paper server API (org.bukkit.command), not the real server.
package org.bukkit.command;

import org.bukkit.Server;

/** (The real interface extends Permissible, which declares hasPermission and isOp.) */
public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(String... messages);

    Server getServer();

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
