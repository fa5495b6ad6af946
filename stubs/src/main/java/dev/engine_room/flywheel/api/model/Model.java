// Stand-in for Flywheel's Model (the meshes instances are drawn with): the mod is not served by any registry here; only the members this mod calls or implements. Nothing here reads its meshes.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
