/*
 * Cancels LevelRenderer.renderEntity at its start for any entity that the straddle render helper
 * reports as cut at the current partial tick, so hidden ship entities are never drawn.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Skips rendering of ship entities that the straddle cut hides.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_StraddleEntityCut {

    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_cutShipEntity(
        Entity entity,
        double cameraX, double cameraY, double cameraZ,
        float tickDelta,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        CallbackInfo ci
    ) {
        // Cancelling at the head skips the whole draw for this entity, while entities the helper
        // does not cut render as usual.
        if (IPStraddleRender.cutsShipEntity(entity, tickDelta)) {
            ci.cancel();
        }
    }
}
