// Stand-in for Distant Horizons' config entry: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.config.types;

public class ConfigEntry<T> {
    private T value;

    public ConfigEntry(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
