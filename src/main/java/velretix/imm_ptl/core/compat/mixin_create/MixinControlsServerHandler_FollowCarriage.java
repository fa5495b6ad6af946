/*
 * Gives IPCreateTrainControls a hook at the start of each server-side controls tick, passing it
 * the level being ticked.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

@Mixin(value = ControlsServerHandler.class, remap = false)
public class MixinControlsServerHandler_FollowCarriage {
    /**
     * HEAD and not cancellable, so the integration's work runs first and Create's own tick logic
     * then proceeds normally.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0, expect = 0)
    private static void ip_followCarriage(LevelAccessor world, CallbackInfo ci) {
        // The same world argument Create's tick received is forwarded unchanged.
        IPCreateTrainControls.beforeTick(world);
    }
}
