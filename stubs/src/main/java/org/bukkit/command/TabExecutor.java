// Stand-in for the Paper server API (org.bukkit.command), not the real server.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
