// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Saved in YAML as a map with the "==" key naming the class, followed by serialize(). */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
