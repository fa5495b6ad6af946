// Stand-in for NeoForge's event bus: listeners are kept by event type and priority and called on
// post; no threading, no generic filtering.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener);

    /** A class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    <T extends Event> T post(T event);

    static IEventBus create() {
        return new EventBus();
    }
}
