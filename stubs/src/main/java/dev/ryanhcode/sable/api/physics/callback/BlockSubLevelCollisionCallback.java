// Stand-in for Sable's BlockSubLevelCollisionCallback: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics.callback;

import net.minecraft.core.BlockPos;
import org.joml.Vector3d;

public interface BlockSubLevelCollisionCallback {
    double[] onCollision(int idx0, int idx1, int idx2, int idx3, int idx4, int idx5,
                         double jx, double jy, double jz, double impulse, boolean reverseOrder);

    CollisionResult sable$onCollision(BlockPos pos0, BlockPos pos1, Vector3d jp, double impulse);

    record CollisionResult(Vector3d impulse, boolean removeCollision) {
    }
}
