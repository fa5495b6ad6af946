package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity;

import java.util.List;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPClippedFlame;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Clips the hot-air burner's flame to the portal plane(s) it straddles.
 *
 * <p>When there are clip planes, the default {@code renderFlame} is skipped and the
 * flame is drawn by {@link IPClippedFlame} instead; otherwise the original call runs.
 *
 * <p>{@code require = 0} leaves the flame unclipped if the wrap fails to apply.
 */
@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerRenderer", remap = false)
public class MixinHotAirBurnerRenderer_StraddleClip {

    /**
     * Replaces only the renderFlame call inside renderSafe; everything else in renderSafe still
     * runs as written. The block entity is taken from renderSafe's own arguments, since
     * renderFlame receives just the pose stack.
     */
    @WrapOperation(
        method = "renderSafe(Ldev/eriksonn/aeronautics/content/blocks/hot_air/hot_air_burner/HotAirBurnerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At(value = "INVOKE",
            target = "Ldev/eriksonn/aeronautics/content/blocks/hot_air/hot_air_burner/HotAirBurnerRenderer;renderFlame(Lcom/mojang/blaze3d/vertex/PoseStack;)V"),
        require = 0
    )
    private void ip_clipFlame(
        PoseStack poseStack,
        Operation<Void> original,
        @Local(argsOnly = true) HotAirBurnerBlockEntity burner
    ) {
        // The planes are computed against the current pose stack, so this must run before anything
        // else pushes or pops it. An empty list means nothing to clip against, and the flame is
        // drawn by the original call.
        List<Vector3f[]> planes = IPStraddleRender.immediateClipPlanes(burner, poseStack);
        if (planes.isEmpty()) {
            original.call(poseStack);
            return;
        }
        // Skip the default renderFlame and draw the flame clipped instead.
        IPClippedFlame.draw(poseStack, planes);
    }
}
