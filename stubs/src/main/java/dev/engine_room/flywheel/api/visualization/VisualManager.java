// Stand-in for Flywheel's VisualManager: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T object);
}
