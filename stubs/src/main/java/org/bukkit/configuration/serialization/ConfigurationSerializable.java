// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Saved in YAML as a map with the "==" key naming the class, followed by serialize().
 * On load the class is asked for a static deserialize(Map) or valueOf(Map), or a constructor taking a Map.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
