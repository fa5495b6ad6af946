// Stand-in for Flywheel's BackendManager: the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package dev.engine_room.flywheel.api.backend;

public final class BackendManager {
    private BackendManager() {
    }

    /** Whether a GPU backend draws Flywheel's instances; there is none here. */
    public static boolean isBackendOn() {
        return false;
    }
}
