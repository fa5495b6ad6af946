/*
 * Redirects one call site in Aeronautics' balloon effect renderer; the redirect receives that
 * call's region and both matrices as arguments. With require = 0, the stock draw stays in place if
 * the call is absent.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect.HeatedCulledRenderRegion;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPBalloonOverlayClip;

// Routes each balloon overlay region draw through IPBalloonOverlayClip, which cuts it at the straddle plane.
@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect.ClientBalloonEffectRenderer",
    remap = false)
public class MixinAeronauticsBalloonEffect_StraddleCut {
    @Redirect(
        method = "renderBalloonEffects",
        at = @At(
            value = "INVOKE",
            target = "Ldev/eriksonn/aeronautics/content/blocks/hot_air/balloon/effect/HeatedCulledRenderRegion;render(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V"
        ),
        require = 0
    )
    private static void ip_cutAtStraddlePlane(HeatedCulledRenderRegion region,
                                              Matrix4f modelView, Matrix4f projection) {
        // A redirect replaces the call instead of wrapping it, so the region is drawn only if
        // IPBalloonOverlayClip.render draws it.
        IPBalloonOverlayClip.render(region, modelView, projection);
    }
}
