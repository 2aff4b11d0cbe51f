// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.command.CommandSender;

/** The server console as a command sender: it has every permission and prints what it is told. */
public final class ConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(message);
    }

    /** Every message the console received, oldest first. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public boolean hasPermission(String name) {
        // True even for default-false nodes, which Paper's console lacks.
        return true;
    }
}
