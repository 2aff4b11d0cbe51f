// Stand-in for the Paper server API (org.bukkit.command), not the real server.
package org.bukkit.command;

/** The plugin uses it as a parameter type only; see {@link PluginCommand}. */
public abstract class Command {
}
