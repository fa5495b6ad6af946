// Stand-in for Distant Horizons' API entry point DhApi (its event bus and the render proxy set once DH has started): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;

public final class DhApi {
    /** DH's event bus for API events: handlers bound per event class. */
    public static final Events events = new Events();

    private DhApi() {
    }

    /** Objects DH sets once it has started. */
    public static final class Delayed {
        public static IDhApiRenderProxy renderProxy;

        private Delayed() {
        }
    }

    public static final class Events {
        private final Map<Class<?>, List<Object>> handlers = new LinkedHashMap<>();

        /** Binds a handler to the event class; DH calls it whenever that event fires. */
        public <T> void bind(Class<? super T> eventClass, T handler) {
            handlers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler);
        }

        /** The handlers bound to the event class, in binding order (what DH fires). */
        public List<Object> getHandlers(Class<?> eventClass) {
            return List.copyOf(handlers.getOrDefault(eventClass, List.of()));
        }
    }
}
