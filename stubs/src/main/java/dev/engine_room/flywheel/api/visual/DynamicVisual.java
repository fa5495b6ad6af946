// Stand-in for Flywheel's DynamicVisual (a visual updated every frame): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visual;

public interface DynamicVisual extends Visual {
    /** What a frame tells its visuals. */
    interface Context {
        float partialTick();
    }
}
