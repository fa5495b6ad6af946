/*
 * Brackets Flywheel's afterEntities with IPFlywheelStraddleClip's pass: beginPass at HEAD, then
 * endPass at RETURN followed by IPFlywheelFarHalf.afterEntities with the same context.
 * onStartLevelRender is forwarded to IPFlywheelFarHalf at the start of each level render. Because
 * the far-half hook runs after endPass, it sees the straddle pass already closed.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.api.backend.RenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelFarHalf;
import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

// Begins and ends the straddle clip pass around entities and notes the start of each level render.
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl$RenderDispatcherImpl", remap = false)
public class MixinFlywheelRenderDispatcher_StraddleClip {
    
    /**
     * HEAD so the pass begins before any entity draw.
     */
    @Inject(method = "afterEntities", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_beginStraddleClip(RenderContext ctx, CallbackInfo ci) {
        IPFlywheelStraddleClip.beginPass(ctx);
    }
    
    /**
     * A RETURN injection fires before each return instruction of afterEntities, so every normal
     * exit closes the pass.
     */
    @Inject(method = "afterEntities", at = @At("RETURN"), require = 0, expect = 0)
    private void ip_endStraddleClip(
        RenderContext ctx, CallbackInfo ci
    ) {
        // endPass comes first, so the straddle pass is finished before the far-half step runs.
        IPFlywheelStraddleClip.endPass();
        IPFlywheelFarHalf.afterEntities(ctx);
    }
    
    /**
     * HEAD of onStartLevelRender, so the far-half state sees the new frame before any of that
     * render's entity passes.
     */
    @Inject(method = "onStartLevelRender", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_noteFrameStart(RenderContext ctx, CallbackInfo ci) {
        IPFlywheelFarHalf.onStartLevelRender(ctx);
    }
}
