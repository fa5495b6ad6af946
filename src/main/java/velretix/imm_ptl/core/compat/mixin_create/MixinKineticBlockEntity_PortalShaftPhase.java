package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftPhase;

/**
 * Adds an extra rotation angle offset to a kinetic block entity so a portal
 * shaft's ends stay visually in phase.
 *
 * <p>The offset comes from {@link IPCreatePortalShaftPhase#extraOffset}.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class MixinKineticBlockEntity_PortalShaftPhase {
    
    /**
     * The offset is applied after the original result for every axis; an extra of 0 leaves that
     * result untouched.
     */
    @Inject(method = "getRotationAngleOffset", at = @At("RETURN"), cancellable = true)
    private void ip$portalPhase(Direction.Axis axis, CallbackInfoReturnable<Integer> cir) {
        int extra = IPCreatePortalShaftPhase.extraOffset((KineticBlockEntity) (Object) this);
        if (extra != 0) {
            cir.setReturnValue(cir.getReturnValueI() + extra);
        }
    }
    
}
