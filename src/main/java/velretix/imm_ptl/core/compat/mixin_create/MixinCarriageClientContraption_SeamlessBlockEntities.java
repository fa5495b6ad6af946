/*
 * Filters which block entities a carriage's client contraption renders. After Create computes its
 * BitSet, IPCreateCarriageCrossingClient.withoutBeyondPlane may return a reduced set, based on the
 * rendered block entity view and the carriage entity.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import java.util.BitSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

@Mixin(targets = "com.simibubi.create.content.trains.entity.CarriageContraption$CarriageClientContraption",
    remap = false)
public class MixinCarriageClientContraption_SeamlessBlockEntities {
    // the enclosing CarriageContraption instance
    @Shadow
    @Final
    CarriageContraption this$0;

    /**
     * Allocated once for each instance and passed to the helper on every call.
     */
    @Unique
    private final BitSet ip_scratch = new BitSet();

    @Inject(method = "getAndAdjustShouldRenderBlockEntities", at = @At("RETURN"), cancellable = true, require = 0, expect = 0)
    private void ip_hideBeyondPortalPlane(CallbackInfoReturnable<BitSet> cir) {
        // `this` is a ClientContraption, which holds renderedBlockEntityView
        BitSet adjusted = IPCreateCarriageCrossingClient.withoutBeyondPlane(
            cir.getReturnValue(),
            ((ClientContraption) (Object) this).renderedBlockEntityView,
            this$0.entity,
            ip_scratch
        );
        // This is an identity check: the result is replaced only when the helper returns a
        // different object, and returning the same BitSet leaves Create's result in place.
        if (adjusted != cir.getReturnValue()) {
            cir.setReturnValue(adjusted);
        }
    }
}
