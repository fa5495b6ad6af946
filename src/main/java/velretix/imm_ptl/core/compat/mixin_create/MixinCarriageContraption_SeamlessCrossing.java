/*
 * Adds two volatile fields to Create's carriage contraption, the crossing it is in and a long
 * render key, read and written through IPCarriageCrossingHolder. It also replaces Create's
 * withinVisible and atSeam answers whenever ip_ignoresCreateCut holds, so every block counts as
 * visible and none as at the seam. volatile makes a write from one thread visible to reads on
 * another without locking.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCarriageCrossingHolder;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;

/**
 * remap false keeps Create's method names as written in the injection targets.
 */
@Mixin(value = CarriageContraption.class, remap = false)
public class MixinCarriageContraption_SeamlessCrossing implements IPCarriageCrossingHolder {
    /**
     * Null when the contraption is in no crossing; any non-null value makes ip_ignoresCreateCut
     * true.
     */
    @Unique
    private volatile IPCreateCarriageCrossing.@Nullable Crossing ip_crossing;
    
    @Override
    public IPCreateCarriageCrossing.@Nullable Crossing ip_getCrossing() {
        return ip_crossing;
    }
    
    @Override
    public void ip_setCrossing(IPCreateCarriageCrossing.@Nullable Crossing crossing) {
        ip_crossing = crossing;
    }
    
    /**
     * Key of what this copy was last rendered with.
     */
    @Unique
    private volatile long ip_renderedKey = Long.MAX_VALUE;
    
    /**
     * The key starts at Long.MAX_VALUE, so any other key compares unequal to it until a key is
     * set.
     */
    @Override
    public long ip_getRenderedKey() {
        return ip_renderedKey;
    }
    
    @Override
    public void ip_setRenderedKey(long key) {
        ip_renderedKey = key;
    }
    
    /**
     * Every block counts as visible while Create's cut is ignored.
     */
    @Inject(method = "withinVisible(I)Z", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_allVisible(int posAlongMovementAxis, CallbackInfoReturnable<Boolean> cir) {
        // Cancelling with true at HEAD skips Create's own check for this call.
        if (ip_ignoresCreateCut()) {
            cir.setReturnValue(true);
        }
    }
    
    /**
     * No block counts as being at the seam while Create's cut is ignored.
     */
    @Inject(method = "atSeam(I)Z", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_noSeam(int posAlongMovementAxis, CallbackInfoReturnable<Boolean> cir) {
        // Setting false at HEAD skips Create's own seam check for this call.
        if (ip_ignoresCreateCut()) {
            cir.setReturnValue(false);
        }
    }
    
    // in a crossing, or on the client when crossing support is active
    @Unique
    private boolean ip_ignoresCreateCut() {
        // A set crossing wins on both sides, even when STOCK is set.
        if (ip_crossing != null) {
            return true;
        }
        AbstractContraptionEntity entity = ((Contraption) (Object) this).entity;
        // With no crossing: client level and STOCK false gives true; a server level, STOCK true or
        // no entity yet gives false, and Create's cut applies.
        return !IPCreateCarriageCrossing.STOCK && entity != null
            && entity.level() != null && entity.level().isClientSide();
    }
}
