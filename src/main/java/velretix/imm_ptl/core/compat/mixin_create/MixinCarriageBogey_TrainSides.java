/*
 * Lets each Create CarriageBogey report its own stress and dimension through IPCreateTrainSides.
 * updateAngles takes its heading dimension from the bogey's adjusted getDimension, and when the
 * angle source flips, yaw and pitch are snapped instead of eased. IPCreateCarriageCrossing.STOCK
 * turns off both angle changes.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

@Mixin(value = CarriageBogey.class, remap = false)
public class MixinCarriageBogey_TrainSides {

    @Shadow
    AbstractBogeyBlock<?> type;

    @Shadow
    LerpedFloat yaw;

    @Shadow
    LerpedFloat pitch;

    // whether the angles were last computed from the track points; null until the first update
    @Unique
    private Boolean ip_anglesFromPoints;

    @Inject(method = "getStress", at = @At("HEAD"), cancellable = true)
    private void ip_stressThroughSamePortal(CallbackInfoReturnable<Double> cir) {
        double stress = IPCreateTrainSides.splitBogeyStress(
            (CarriageBogey) (Object) this, type.getWheelPointSpacing()
        );
        // NaN means the helper has no override, and the stock getStress then runs. For example, a
        // finite result such as 2.5 is returned directly and the original body is skipped.
        if (!Double.isNaN(stress)) {
            cir.setReturnValue(stress);
        }
    }

    @ModifyReturnValue(
        method = "getDimension",
        at = @At("RETURN")
    )
    private ResourceKey<Level> ip_splitBySamePortal(ResourceKey<Level> dimension) {
        // This applies to every return of getDimension, so all callers, including the updateAngles
        // wrap below, see the adjusted dimension.
        return IPCreateTrainSides.bogeyDimension(
            (CarriageBogey) (Object) this, dimension
        );
    }

    // use the bogey's own dimension instead of the level's, unless stock behaviour is selected
    @WrapOperation(
        method = "updateAngles",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;dimension()Lnet/minecraft/resources/ResourceKey;"
        ),
        require = 0, expect = 0
    )
    private ResourceKey<Level> ip_ownHeading(
        Level level, Operation<ResourceKey<Level>> original
    ) {
        ResourceKey<Level> own = IPCreateCarriageCrossing.STOCK
            ? null : ((CarriageBogey) (Object) this).getDimension();
        // A null own dimension falls back to the level's real dimension, and so does STOCK mode.
        return own != null ? own : original.call(level);
    }

    // when the angle source switches, jump to the current angles instead of easing toward them
    @Inject(
        method = "updateAngles",
        at = @At("TAIL"),
        require = 0, expect = 0
    )
    private void ip_noTurnBetweenSides(
        CarriageContraptionEntity entity, double distance, CallbackInfo ci
    ) {
        // In STOCK mode ip_anglesFromPoints is not updated either, so leaving that mode starts
        // from whatever value was stored last.
        if (IPCreateCarriageCrossing.STOCK) {
            return;
        }
        CarriageBogey self = (CarriageBogey) (Object) this;
        // Angles count as point-based only when there is a leading edge, the train is not derailed
        // and the dimension is known; losing any one of these flips the source.
        boolean fromPoints = self.leading().edge != null
            && !self.carriage.train.derailed
            && self.getDimension() != null;
        // Nothing snaps on the first update, while the stored value is still null. For example, if
        // it was true last tick and the train derails now, it becomes false and both angles
        // restart at their current values.
        if (ip_anglesFromPoints != null && ip_anglesFromPoints != fromPoints) {
            yaw.startWithValue(yaw.getValue());
            pitch.startWithValue(pitch.getValue());
        }
        ip_anglesFromPoints = fromPoints;
    }
}
