// Stand-in for Sable's LevelPoseProviderExtension: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Function;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

public interface LevelPoseProviderExtension {
    Pose3dc sable$getPose(SubLevel subLevel);

    void sable$pushPoseSupplier(Function<SubLevel, Pose3dc> supplier);

    void sable$popPoseSupplier();
}
