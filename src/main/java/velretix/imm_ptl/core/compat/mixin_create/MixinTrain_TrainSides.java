package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

/**
 * Handles trains whose carriages are on both sides of a portal: no stress is
 * applied across a gap that crosses the portal, and collision lines are broken
 * at the portal.
 */
@Mixin(value = Train.class, remap = false)
public class MixinTrain_TrainSides {
    
    // placeholder point returned in place of a leading point that must be skipped
    @Unique
    private static final TravellingPoint IP_SKIP = new TravellingPoint();
    
    // no stress between carriages whose gap crosses a portal
    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/trains/entity/Carriage;getDimensionalIfPresent(Lnet/minecraft/resources/ResourceKey;)Lcom/simibubi/create/content/trains/entity/Carriage$DimensionalCarriageEntity;",
                    ordinal = 0
            )
    )
    private Carriage.DimensionalCarriageEntity ip_noStressThroughPortal(
            Carriage carriage, ResourceKey<Level> otherDim, Operation<Carriage.DimensionalCarriageEntity> original
    ) {
        Train train = (Train) (Object) this;
        // Returning null stands for having no dimensional carriage, so no stress is applied across
        // this gap.
        if (IPCreateTrainSides.gapCrosses(train, train.carriages.indexOf(carriage))) {
            return null;
        }
        return original.call(carriage, otherDim);
    }
    
    // a carriage crossing a portal does not collide with other trains
    @Inject(method = "collideWithOtherTrains", at = @At("HEAD"), cancellable = true)
    private void ip_noCollisionLineThroughPortal(Level portalDestinationLevel, Carriage thisCarriage, CallbackInfo ci) {
        // The whole collision check is skipped for a carriage that is currently crossing a portal.
        if (IPCreateTrainSides.isCrossing(thisCarriage)) {
            ci.cancel();
        }
    }
    
    // break the other train's collision line where it crosses a portal
    @WrapOperation(
            method = "findCollidingTrain",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/trains/entity/Carriage;getLeadingPoint()Lcom/simibubi/create/content/trains/entity/TravellingPoint;"
            )
    )
    private TravellingPoint ip_breakLineAtPortal(
            Carriage otherCarriage, Operation<TravellingPoint> original,
            @Local(name = "betweenBits") boolean betweenBits,
            @Local(name = "lastPoint") LocalRef<Vec3> lastPoint
    ) {
        Train otherTrain = otherCarriage.train;
        if (betweenBits) {
            // An otherTrain of null skips the gap check, so the original leading point is used.
            if (otherTrain != null && IPCreateTrainSides.gapCrosses(otherTrain, otherTrain.carriages.indexOf(otherCarriage))) {
                // IP_SKIP is a shared placeholder, and the calling code compares points by
                // identity to skip them, so it must never be used as a real point.
                return IP_SKIP;
            }
        } else if (IPCreateTrainSides.isCrossing(otherCarriage)) {
            // start a new line after a crossing carriage
            lastPoint.set(null);
            return IP_SKIP;
        }
        return original.call(otherCarriage);
    }
}
