/*
 * Sends the laser pointer's whole renderSafe through IPLaserPortalsClient. It receives the block
 * entity, pose stack and buffers, plus a callback that runs the original render with whatever
 * buffer source it is given.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortalsClient;

/**
 * Wraps the laser pointer's rendering so it is clipped during portal rendering;
 * see {@link IPLaserPortalsClient}.
 *
 * <p>{@code require = 0}: if the wrap fails to apply, the laser renders unclipped.
 */
@Mixin(value = LaserPointerRenderer.class, remap = false)
public abstract class MixinLaserPointerRenderer_PortalClip {
    
    @WrapMethod(
        method = "renderSafe(Ldev/simulated_team/simulated/content/blocks/lasers/laser_pointer/LaserPointerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        require = 0
    )
    private void ip_clipInPortalPass(
        LaserPointerBlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int light,
        int overlay,
        Operation<Void> original
    ) {
        // Every argument except the buffer source is passed through unchanged. The buffers handed
        // to the lambda replace the ones the caller passed in.
        IPLaserPortalsClient.renderClippedInPortalPass(blockEntity, poseStack, buffers,
            wrapped -> original.call(blockEntity, partialTick, poseStack, wrapped, light, overlay));
    }
    
}
