/*
 * Makes AbstractContraptionEntity.canCollideWith return false whenever the other entity is a
 * Portal. Every other entity falls through to Create's own check.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.portal.Portal;

// Contraptions never collide with portal entities.
@Mixin(value = AbstractContraptionEntity.class, remap = false)
public class MixinCreateContraptionCollision {
    /**
     * Cancellable HEAD injection, so setting a return value skips the original method entirely.
     */
    @Inject(method = "canCollideWith", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_skipPortals(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only Portal instances are overridden. A non-portal entity leaves cir untouched, so
        // Create's canCollideWith computes the answer.
        if (entity instanceof Portal) {
            cir.setReturnValue(false);
        }
    }
}
