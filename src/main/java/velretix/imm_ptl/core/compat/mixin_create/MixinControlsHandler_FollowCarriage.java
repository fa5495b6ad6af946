package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsHandler;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControlsClient;

/**
 * Lets the client controls handler follow a carriage: before each tick the
 * integration may swap the controlled entity for a copy (resetting the packet
 * cooldown) or skip the tick entirely.
 */
@Mixin(value = ControlsHandler.class, remap = false)
public class MixinControlsHandler_FollowCarriage {
    
    /**
     * Static state shared by the whole handler; swapping the reference here redirects every later
     * tick.
     */
    @Shadow
    private static WeakReference<AbstractContraptionEntity> entityRef;
    @Shadow
    private static int packetCooldown;
    @Shadow
    private static BlockPos controlsPos;
    
    // Reports the end of driving to the integration.
    @Inject(method = "stopControlling", at = @At("HEAD"), require = 0, expect = 0)
    private static void ip_logStop(CallbackInfo ci) {
        
        // entityRef.get() may be null once the entity is collected, so onStop receives whatever
        // the weak reference still holds.
        IPCreateTrainControlsClient.onStop(entityRef.get(), controlsPos);
    }
    
    /**
     * HEAD and cancellable so a SKIP stops the whole original tick, not just part of it.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private static void ip_followCarriage(CallbackInfo ci) {
        IPCreateTrainControlsClient.Action action =
            IPCreateTrainControlsClient.beforeTick(
                entityRef.get(),
                copy -> {
                    // A new weak reference is needed; the old one still points at the entity being
                    // replaced.
                    entityRef = new WeakReference<>(copy);
                    // Zero lets the handler send its next packet at once for the new entity
                    // instead of waiting out the old cooldown.
                    packetCooldown = 0;
                }
            );
        // Any other action lets the original tick run with whatever entityRef now holds.
        if (action == IPCreateTrainControlsClient.Action.SKIP) {
            ci.cancel();
        }
    }
}
