/*
 * Brackets each translateBogey call made in animate with beginBogey and endBogey on
 * IPCreateCarriageCrossingClient, passing contraption.entity. While the original translation runs,
 * the client code can tell which carriage entity the bogey transform belongs to. The try and
 * finally keep each begin paired with an end even if the translation throws.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionVisual;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

/**
 * Marks which copy a bogey is translated for while the visual animates.
 */
@Mixin(value = CarriageContraptionVisual.class, remap = false)
public class MixinCarriageContraptionVisual_BogeySide {
    /**
     * Shadow of the visual's contraption, read only for its entity.
     */
    @Shadow
    @Final
    private CarriageContraption contraption;
    
    @WrapOperation(method = "animate", at = @At(
        value = "INVOKE",
        target = "Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntityRenderer;translateBogey(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/simibubi/create/content/trains/entity/CarriageBogey;IFFF)V"
    ), require = 0, expect = 0)
    private void ip_bogeyOfThisCopy(
        PoseStack poseStack, CarriageBogey bogey, int bogeySpacing, float viewYRot, float viewXRot,
        float partialTick, Operation<Void> original
    ) {
        // begin comes before the try, so endBogey runs only once beginBogey has returned.
        IPCreateCarriageCrossingClient.beginBogey(contraption.entity);
        try {
            original.call(poseStack, bogey, bogeySpacing, viewYRot, viewXRot, partialTick);
        }
        finally {
            // Running in finally stops the marker from staying set for a later bogey or visual
            // after an exception.
            IPCreateCarriageCrossingClient.endBogey();
        }
    }
}
