// Stand-in for NeoForge's event base class: the loader is the host and is not rebuilt here; only
// the members this mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    private boolean canceled;

    boolean isCanceledInternal() {
        return canceled;
    }

    void setCanceledInternal(boolean canceled) {
        this.canceled = canceled;
    }
}
