/*
 * Wraps the first two LerpedFloat.getValue(float) calls in Create's translateBogey, taking the
 * first as yaw and the second as pitch. Both interpolated values go through
 * IPCreateCarriageCrossingClient.bogeyAngle together with the bogey being translated.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntityRenderer;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

// Lets IPCreateCarriageCrossingClient adjust the bogey's rendered yaw and pitch.
@Mixin(value = CarriageContraptionEntityRenderer.class, remap = false)
public class MixinCarriageContraptionEntityRenderer_BogeySide {
    /**
     * Ordinal 0 is the first getValue(float) call in translateBogey. If those calls were in a
     * different order, the yaw and pitch wraps would swap, and require = 0 lets a missing call be
     * skipped silently.
     */
    @WrapOperation(
        method = "translateBogey",
        at = @At(
            value = "INVOKE",
            target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue(F)F",
            ordinal = 0
        ),
        require = 0, expect = 0
    )
    private static float ip_yawOnThisSide(
        LerpedFloat yaw, float partialTicks, Operation<Float> original,
        @Local(argsOnly = true) CarriageBogey bogey,
        @Local(argsOnly = true, ordinal = 0) float yRot
    ) {
        // The third argument is 90 plus the method's first float parameter; for example, a yRot of
        // 30 gives 120.
        return IPCreateCarriageCrossingClient.bogeyAngle(
            bogey, original.call(yaw, partialTicks), 90 + yRot
        );
    }

    @WrapOperation(
        method = "translateBogey",
        at = @At(
            value = "INVOKE",
            target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue(F)F",
            ordinal = 1
        ),
        require = 0, expect = 0
    )
    private static float ip_pitchOnThisSide(
        LerpedFloat pitch, float partialTicks, Operation<Float> original,
        @Local(argsOnly = true) CarriageBogey bogey
    ) {
        // Pitch gets an offset of 0, so the interpolated pitch is passed with no angle added.
        return IPCreateCarriageCrossingClient.bogeyAngle(
            bogey, original.call(pitch, partialTicks), 0
        );
    }
}
