package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import java.util.function.Supplier;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;

/**
 * While a shader pack is in use, a portal is not rendered when its nearest point is farther
 * from the camera than the limit.
 */
@Mixin(value = PortalRenderer.class, remap = false)
public class MixinPortalRenderer_ShaderDistanceCull {
	/**
	 * Distance in blocks, compared with the nearest point of the portal, not its centre.
	 */
	@Unique
	private static final double ip_SHADER_PORTAL_RENDER_DISTANCE = 100;
	
	@Inject(method = "shouldSkipRenderingPortal", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_hidePortalBeyondDistanceWithShaders(
		Portal portal,
		Supplier<Frustum> frustumSupplier,
		CallbackInfoReturnable<Boolean> cir
	) {
		try {
			// Without a shader pack the original check decides alone.
			if (!IPIrisCompat.isShaderPackInUse()) {
				return;
			}
			Vec3 cameraPos = CHelper.getCurrentCameraPos();
			if (cameraPos == null) {
				return;
			}
			if (portal.getDistanceToNearestPointInPortal(cameraPos) > ip_SHADER_PORTAL_RENDER_DISTANCE) {
				// Returning true skips the portal; when within range the original check still
				// runs.
				cir.setReturnValue(true);
			}
		}
		catch (Throwable t) {
			// errors are ignored; the portal is then handled as usual
		}
	}
}
