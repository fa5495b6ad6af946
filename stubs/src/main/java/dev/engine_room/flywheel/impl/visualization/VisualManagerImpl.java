// Stand-in for Flywheel's VisualManagerImpl: the mod is not served by any registry here; only the members this mod calls or implements. The objects queued for adding, and the storage of their visuals.
package dev.engine_room.flywheel.impl.visualization;

import java.util.ArrayList;
import java.util.List;

import dev.engine_room.flywheel.api.visualization.VisualManager;

public class VisualManagerImpl<T, S> implements VisualManager<T> {
    private final S storage;
    private final List<T> queuedAdditions = new ArrayList<>();

    public VisualManagerImpl(S storage) {
        this.storage = storage;
    }

    public S getStorage() {
        return storage;
    }

    @Override
    public void queueAdd(T object) {
        queuedAdditions.add(object);
    }
}
