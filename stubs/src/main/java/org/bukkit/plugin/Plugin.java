// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.command.TabExecutor;

/** Only a parameter type for the plugin; the stand-in reads these through it. */
public interface Plugin extends TabExecutor {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
