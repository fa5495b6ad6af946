// Stand-in for NeoForge's cancellable-event marker: only the members this mod calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).setCanceledInternal(canceled);
    }

    default boolean isCanceled() {
        return ((Event) this).isCanceledInternal();
    }
}
