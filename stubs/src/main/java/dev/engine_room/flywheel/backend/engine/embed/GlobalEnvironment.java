// Stand-in for Flywheel's GlobalEnvironment (the draw state of everything not embedded): the mod is not served by any
// registry here; only named as a mixin target.
package dev.engine_room.flywheel.backend.engine.embed;

public class GlobalEnvironment {
}
