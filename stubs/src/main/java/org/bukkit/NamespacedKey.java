// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        // No limit on the length of namespace plus key is checked here, while Bukkit's constructor
        // rejects keys that are too long.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(Objects.requireNonNull(plugin, "plugin").getName().toLowerCase(Locale.ROOT),
                Objects.requireNonNull(key, "key").toLowerCase(Locale.ROOT));
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NamespacedKey that)) {
            return false;
        }
        return namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
