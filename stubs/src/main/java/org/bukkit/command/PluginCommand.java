// Stand-in for the Paper server API (org.bukkit.command), not the real server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin's plugin.yml. Runs its executor and asks its tab completer (both
 * the plugin by default). The real constructor is protected; the stand-in server needs it public.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
        this.executor = owner;
        this.completer = owner;
    }

    /**
     * Unlike Bukkit, this does no permission test, sends no usage message on false, and lets
     * exceptions pass through unwrapped.
     */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owningPlugin : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer == null ? owningPlugin : completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
