/*
 * Mixin invoker that calls two steps of Simulated's AbstractLaserRenderer from outside it: placing
 * a pose stack for a laser emitter and its behaviour, and drawing a beam with a colour, width and
 * length.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;
import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = AbstractLaserRenderer.class, remap = false)
public interface IPLaserRendererInvoker {
    @Invoker(value = "transformPose", remap = false)
    void ip$transformPose(AbstractLaserBlockEntity laserEmitter, LaserBehaviour behaviour, PoseStack poseStack);

    /**
     * Draws with whatever transform the PoseStack holds at the time of the call, so its order
     * relative to ip$transformPose on the same stack matters.
     */
    @Invoker(value = "createLaser", remap = false)
    void ip$createLaser(Vector4f color, PoseStack poseStack, MultiBufferSource buffer, float width, float length);
}
