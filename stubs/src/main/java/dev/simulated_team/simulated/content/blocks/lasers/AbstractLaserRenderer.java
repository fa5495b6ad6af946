// Stand-in for Create Simulated's AbstractLaserRenderer: the mod is not served by any registry here; only the members this mod calls. Nothing is drawn here.
package dev.simulated_team.simulated.content.blocks.lasers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import org.joml.Vector4f;

public abstract class AbstractLaserRenderer<T extends AbstractLaserBlockEntity> implements BlockEntityRenderer<T> {
    /** The beam colour (alpha in w) at this partial tick. */
    public abstract Vector4f getColors(T blockEntity, float partialTick);

    public float getLaserLength(LaserBehaviour behaviour) {
        return behaviour.getRange();
    }

    protected void transformPose(AbstractLaserBlockEntity laserEmitter, LaserBehaviour behaviour, PoseStack poseStack) {
    }

    protected void createLaser(Vector4f color, PoseStack poseStack, MultiBufferSource buffer, float width, float length) {
    }
}
