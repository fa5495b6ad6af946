// Stand-in for Sable's SubLevelSnapshotInterpolator: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.client;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public class SubLevelSnapshotInterpolator {
    /** Received poses by game tick; locked on itself. */
    public final List<Snapshot> buffer = new ArrayList<>();

    public record Snapshot(int gameTick, Pose3dc pose) {
    }
}
