// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

final class StandInTag<T extends Keyed> implements Tag<T> {
    private final NamespacedKey key;
    private final Set<T> values;

    private StandInTag(NamespacedKey key, Set<T> values) {
        this.key = key;
        this.values = Collections.unmodifiableSet(values);
    }

    static Tag<Material> ofMaterials(String key, Predicate<String> namePredicate) {
        EnumSet<Material> values = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (namePredicate.test(material.name())) {
                values.add(material);
            }
        }
        return new StandInTag<>(NamespacedKey.minecraft(key), values);
    }

    @Override
    public boolean isTagged(T item) {
        return values.contains(item);
    }

    @Override
    public Set<T> getValues() {
        return values;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Tag{" + key + "}";
    }
}
