/*
 * When IPCreateCarriageCrossing.STOCK is false, invalidate is cancelled at its head so none of
 * Create's body runs, and IPCreateCarriageCrossingClient.refreshRendered is called with the entity
 * instead. When STOCK is true, invalidate runs as Create wrote it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public class MixinCarriageDimensionalEntity_SeamlessNoRebuild {
    /**
     * With crossing support Create's invalidation is skipped entirely and only the
     * rendered state of the entity is refreshed.
     */
    @Inject(method = "invalidate", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_rebuildWhenNeeded(CarriageContraptionEntity entity, CallbackInfo ci) {
        if (!IPCreateCarriageCrossing.STOCK) {
            // cancel only marks the callback, so refreshRendered below still runs before
            // invalidate returns early.
            ci.cancel();
            IPCreateCarriageCrossingClient.refreshRendered(entity);
        }
    }
}
