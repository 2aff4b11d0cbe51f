// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A logger whose lines go to the stand-in server's console: "[Prefix] message" for INFO,
 * "[Prefix] WARNING: message" for other levels, followed by the stack trace of a thrown error.
 */
final class ConsoleLogger extends Logger {
    private final StandInServer server;
    private final String prefix;

    ConsoleLogger(StandInServer server, String name) {
        super(name, null);
        this.server = server;
        this.prefix = "[" + name + "] ";
        setUseParentHandlers(false);
        setLevel(Level.INFO);
    }

    /**
     * Prints every record it is given, even those below INFO, which the JDK Logger would drop.
     */
    @Override
    public void log(LogRecord record) {
        String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
        StringBuilder text = new StringBuilder(prefix).append(level).append(record.getMessage());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        server.print(text.toString());
    }
}
