/*
 * After DH fills its terrain shader uniforms, this hands the program id, the stored uniform
 * location and IPDhPortalClip's current world plane to IPDhPortalClip.setPlaneUniform under the
 * name iportal_ClippingEquation.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalClip;

/**
 * Passes the portal clipping plane to the DH terrain shader (iportal_ClippingEquation).
 */
@Mixin(value = GlDhTerrainShaderProgram_neoforge.class, remap = false)
public class MixinDhTerrainShader_PortalClipPlane {
	/**
	 * Starts at IPDhPortalClip.UNRESOLVED and is replaced by whatever setPlaneUniform returns, so
	 * each shader instance carries its own location from one call to the next.
	 */
	@Unique
	private int ip_clipUniformLocation = IPDhPortalClip.UNRESOLVED;
	
	@Inject(
		method = "fillUniformData",
		at = @At("TAIL"),
		require = 0
	)
	private void ip_setPortalClipPlane(DhApiRenderParam renderParameters, CallbackInfo ci) {
		// require = 0 lets the mixin apply without error when fillUniformData has no TAIL to
		// inject into.
		ip_clipUniformLocation = IPDhPortalClip.setPlaneUniform(
			((GlShaderProgram) (Object) this).id,
			ip_clipUniformLocation,
			"iportal_ClippingEquation",
			IPDhPortalClip.worldPlane()
		);
	}
}
