/*
 * Wraps each Sable chunked sub-level draw in the straddle clipping set up by IPStraddleRender. The
 * HEAD hook asks it to begin a ship draw and records whether it did. The return hook ends the draw
 * only in that case.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public class MixinSableChunkedRenderData_StraddleClip {

    @Shadow
    @Final
    private ClientSubLevel subLevel;

    @Unique
    private boolean ip_clipEnabled;

    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), require = 0)
    private void ip_beginStraddleClip(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f sectionPose,
        double camX,
        double camY,
        double camZ,
        CallbackInfo ci
    ) {
        // A null shader skips beginShipDraw entirely and leaves the flag false, so no end call
        // follows.
        ip_clipEnabled = shader != null && IPStraddleRender.beginShipDraw(subLevel, shader, camX, camY, camZ);
    }

    @Inject(method = "renderChunkedSubLevel", at = @At("RETURN"), require = 0)
    private void ip_endStraddleClip(
        RenderType layer,
        ShaderInstance shader,
        Matrix4f sectionPose,
        double camX,
        double camY,
        double camZ,
        CallbackInfo ci
    ) {
        if (ip_clipEnabled) {
            // Cleared before endShipDraw so the next call starts from false and each successful
            // begin gets exactly one end.
            ip_clipEnabled = false;
            IPStraddleRender.endShipDraw(shader);
        }
    }
}
