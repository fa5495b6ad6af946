// Stand-in for Create's SimpleRegistry: the mod is not served by any registry here; only the members this mod calls.
// A plain map from a key (a block) to what is registered for it.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

public class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new HashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public void register(K key, V value) {
        if (entries.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("Already registered: " + key);
        }
    }

    public V get(K key) {
        return entries.get(key);
    }
}
