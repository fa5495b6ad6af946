/*
 * Wraps each Outline.render call inside the Outliner's renderOutlines lambda so that the outline
 * keyed "physicsStaffSelection" is drawn through IPPhysicsStaffPortalsClient.renderSelection,
 * while every other outline renders exactly as before. renderSelection receives the camera, the
 * pose stack and a callback that performs the original render. With require = 0, the mixin still
 * applies when the call is not found.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient;

@Mixin(targets = "net.createmod.catnip.outliner.Outliner", remap = false)
public class MixinOutliner_StaffSelection {
    /**
     * Key compared against the lambda's own argument k to pick out the staff selection outline.
     */
    private static final String STAFF_SELECTION = "physicsStaffSelection";

    @WrapOperation(
        method = "lambda$renderOutlines$0",
        at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/outliner/Outline;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/createmod/catnip/render/SuperRenderTypeBuffer;Lnet/minecraft/world/phys/Vec3;F)V"),
        require = 0
    )
    private static void ip_staffSelection(
        Outline outline, PoseStack ps, SuperRenderTypeBuffer buffer, Vec3 camera, float pt,
        Operation<Void> original,
        @Local(argsOnly = true) Object k
    ) {
        // equals is called on the constant, so a null key falls through to the normal render
        // instead of throwing.
        if (!STAFF_SELECTION.equals(k)) {
            original.call(outline, ps, buffer, camera, pt);
            return;
        }
        // The original draw is not run here but handed over as a callback, leaving when it runs to
        // renderSelection.
        IPPhysicsStaffPortalsClient.renderSelection(camera, ps, () -> original.call(outline, ps, buffer, camera, pt));
    }
}
