// Stand-in for Flywheel's RendererReloadCache (values made once per key, until the renderer reloads): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.lib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class RendererReloadCache<T, U> {
    private final Function<T, U> factory;
    private final Map<T, U> map = new ConcurrentHashMap<>();

    public RendererReloadCache(Function<T, U> factory) {
        this.factory = factory;
    }

    public U get(T key) {
        // Never cleared in this stub, unlike Flywheel's.
        return map.computeIfAbsent(key, factory);
    }
}
