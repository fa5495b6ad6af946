/*
 * Wraps the pose transform that PhysicsStaffItemRenderer.render applies to the anchor, so the
 * world-space aim point passes through IPPhysicsStaffPortalsClient.aimPoint before render uses it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient;

/**
 * Turns the first-person staff toward the dragged anchor as it is seen through a portal.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItemRenderer", remap = false)
public class MixinPhysicsStaffItemRenderer_Portals {
    @WrapOperation(
        method = "render",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/companion/math/Pose3dc;transformPosition(Lorg/joml/Vector3d;)Lorg/joml/Vector3d;"),
        require = 0
    )
    private static Vector3d ip_aimPoint(Pose3dc pose, Vector3d anchor, Operation<Vector3d> original) {
        // The original transform always runs first and aimPoint only maps its result; with require
        // = 0 the mixin still loads if render stops making this call.
        return IPPhysicsStaffPortalsClient.aimPoint(original.call(pose, anchor));
    }
}
