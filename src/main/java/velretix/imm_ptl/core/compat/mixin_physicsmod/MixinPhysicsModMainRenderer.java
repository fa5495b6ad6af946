/*
 * Hooks Physics Mod's main renderer at two levels. Its top-level render entry points are cancelled
 * outright while a portal view renders. Its liquid and cloth passes are wrapped so that any
 * Throwable is caught and handed to one static recovery routine. That routine reloads the Iris
 * ocean shaders, then clears IPPhysicsOceanImpl's cached ones, and logs only the first failure.
 * The static flags are shared by every instance, so each message appears once per run.
 */
package velretix.imm_ptl.core.compat.mixin_physicsmod;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.logging.LogUtils;

import net.diebuddies.compat.Iris;
import net.diebuddies.render.MainRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.physicsmod_integration.IPPhysicsOceanImpl;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Partial Physics Mod support:
 * - skip the mod's own rendering inside portal views
 * - guard the mod's liquid and cloth passes: when one throws, the ocean shaders are reloaded
 *   and the cached ones are forgotten so that Physics Mod rebuilds them
 */
@Mixin(value = MainRenderer.class, remap = false)
public class MixinPhysicsModMainRenderer {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	/**
	 * Set by the first recovery, so later failures from either pass still recover but are not
	 * logged again.
	 */
	@Unique
	private static boolean ip_loggedLiquidGuard = false;
	
	/**
	 * Only the liquid wrapper sets this, recording the first time the guard is reached.
	 */
	@Unique
	private static boolean ip_loggedBound = false;
	
	/**
	 * With require = 0 and expect = 0, the injection applies to whichever of the three methods
	 * exist and fails neither when some are missing nor when none match.
	 */
	@Inject(
		method = {"render", "renderAll", "renderShadows"},
		at = @At("HEAD"),
		cancellable = true,
		require = 0,
		expect = 0
	)
	private void ip_skipDuringPortalRendering(CallbackInfo ci) {
		if (PortalRendering.isRendering()) {
			ci.cancel();
		}
	}
	
	@WrapMethod(method = "renderLiquid", require = 0)
	private void ip_guardLiquidRendering(
		ClientLevel level,
		RenderType renderType,
		double camX, double camY, double camZ,
		Matrix4f modelViewMatrix,
		Matrix4f projectionMatrix,
		Operation<Void> original
	) {
		if (!ip_loggedBound) {
			ip_loggedBound = true;
			ip_LOGGER.debug("[IPPhysicsLiquidGuard] active on Physics Mod liquid/cloth passes");
		}
		// Catching Throwable rather than Exception also catches Errors; the rest of the failed
		// pass is dropped for this call, not retried.
		try {
			original.call(level, renderType, camX, camY, camZ, modelViewMatrix, projectionMatrix);
		} catch (Throwable t) {
			ip_recoverFromStaleShader(t);
		}
	}
	
	// same guard for the cloth pass; see class doc
	@WrapMethod(method = "renderCloth", require = 0)
	private void ip_guardClothRendering(
		ClientLevel level,
		RenderType renderType,
		double camX, double camY, double camZ,
		Matrix4f modelViewMatrix,
		Matrix4f projectionMatrix,
		Operation<Void> original
	) {
		try {
			original.call(level, renderType, camX, camY, camZ, modelViewMatrix, projectionMatrix);
		} catch (Throwable t) {
			ip_recoverFromStaleShader(t);
		}
	}
	
	@Unique
	private static void ip_recoverFromStaleShader(Throwable t) {
		// A failure of the reload itself is ignored so that the cache clearing below always runs.
		try {
			Iris.reloadOceanShaders();
		} catch (Throwable ignored) {
		}
		IPPhysicsOceanImpl.forgetCachedOceanShaders();
		if (!ip_loggedLiquidGuard) {
			ip_loggedLiquidGuard = true;
			ip_LOGGER.debug(
				"[IPPhysicsLiquidGuard] Physics Mod liquid/cloth pass threw ({}: {}) - almost certainly "
					+ "a shader left over from an Iris pipeline that Immersive Portals caused to be rebuilt. "
					+ "Cached shaders dropped; Physics Mod will rebuild them. "
					+ "Further occurrences are silent.",
				t.getClass().getSimpleName(),
				t.getMessage()
			);
		}
	}
}
