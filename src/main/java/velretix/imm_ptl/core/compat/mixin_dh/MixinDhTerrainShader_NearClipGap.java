package velretix.imm_ptl.core.compat.mixin_dh;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.util.RenderUtil;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalDrawnChunks;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Prevents a gap between vanilla chunks and DH LODs inside a portal view. Two mechanisms:
 * <ol>
 *     <li><b>Cutting</b>: when {@link IPDhPortalDrawnChunks} is active and the shader has the cut
 *     uniforms, the shader cuts LODs under the drawn chunks and the distance clip is switched off.</li>
 *     <li><b>Distance clip (fallback)</b>: otherwise the near clip is moved to the distance
 *     reported by {@link IPDhPortalNearClip}, never beyond DH's own.</li>
 * </ol>
 */
@Mixin(value = GlDhTerrainShaderProgram_neoforge.class, remap = false)
public class MixinDhTerrainShader_NearClipGap {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	/**
	 * NaN makes the first clip distance always log, because every comparison with NaN is false.
	 */
	@Unique
	private static float ip_lastLoggedClip = Float.NaN;
	
	@Unique
	private static boolean ip_loggedCut = false;
	
	/**
	 * Program id the cached uniform locations belong to; -1 forces a lookup on first use.
	 */
	@Unique
	private int ip_locationsProgram = -1;
	@Unique
	private int ip_enabledLocation = -1;
	@Unique
	private int ip_cameraLocation = -1;
	@Unique
	private int ip_maskLocation = -1;
	
	/**
	 * require = 0 lets the mixin apply even when fillUniformData no longer calls
	 * getNearClipPlaneInBlocks.
	 */
	@Redirect(
		method = "fillUniformData",
		at = @At(
			value = "INVOKE",
			target = "Lcom/seibel/distanthorizons/core/util/RenderUtil;getNearClipPlaneInBlocks()F"
		),
		require = 0
	)
	private float ip_portalViewLodNearClip() {
		float dhNearClip = RenderUtil.getNearClipPlaneInBlocks();
		// Outside portal views, or in DH's LOD-only mode, DH's own near clip is kept unchanged.
		if (!PortalRendering.isRendering() || Config.Client.Advanced.Debugging.lodOnlyMode.get()) {
			return dhNearClip;
		}
		// inside a portal view: cut at the drawn chunks when possible
		if (IPDhPortalDrawnChunks.isActive() && ip_resolveCutLocations()) {
			if (!ip_loggedCut) {
				ip_loggedCut = true;
				ip_LOGGER.debug("[IPDhGapFix] DH LODs in portal views cut at the drawn chunks, distance clip off");
			}
			// switches the distance clip off
			return -16;
		}
		// otherwise clip where the vanilla render ends, allowing for the fade band
		double fadeEnd = Config.Client.Advanced.Graphics.Quality.ditherDhFade.get() ? 3D / 2 : 1;
		// Example: covered 96 with dither gives 64; if DH's own is 40 + 16 = 56, the result is 56.
		float clipDistance = (float) Math.min(dhNearClip + 16.0, IPDhPortalNearClip.coveredDistance() / fadeEnd);
		// log only larger changes
		if (!(Math.abs(clipDistance - ip_lastLoggedClip) < 16)) {
			ip_lastLoggedClip = clipDistance;
			ip_LOGGER.debug("[IPDhGapFix] DH LOD clip in portal view {} blocks (DH's own {})", clipDistance, dhNearClip + 16.0);
		}
		// DH adds its 16 block offset to the returned value
		return clipDistance - 16;
	}
	
	@Inject(
		method = "fillUniformData",
		at = @At("TAIL"),
		require = 0
	)
	private void ip_setDrawnChunkCut(DhApiRenderParam renderParameters, CallbackInfo ci) {
		// Shaders without all three cut uniforms are left untouched.
		if (!ip_resolveCutLocations()) {
			return;
		}
		// The enabled flag is written every fill, so a program that was cutting stops once cutting
		// goes inactive.
		boolean active =
			IPDhPortalDrawnChunks.isActive() && !Config.Client.Advanced.Debugging.lodOnlyMode.get();
		GL20.glUniform1i(ip_enabledLocation, active ? 1 : 0);
		if (active) {
			float[] camera = IPDhPortalDrawnChunks.cameraInGrid();
			GL20.glUniform2f(ip_cameraLocation, camera[0], camera[1]);
			GL30.glUniform1uiv(ip_maskLocation, IPDhPortalDrawnChunks.mask());
		}
	}
	
	@Unique
	private boolean ip_resolveCutLocations() {
		int program = ((GlShaderProgram) (Object) this).id;
		if (program != ip_locationsProgram) {
			// uniform locations are looked up again only when the program changes
			ip_locationsProgram = program;
			ip_enabledLocation = GL20.glGetUniformLocation(program, "iportal_DhCutDrawnChunks");
			ip_cameraLocation = GL20.glGetUniformLocation(program, "iportal_DhCutCamera");
			ip_maskLocation = GL20.glGetUniformLocation(program, "iportal_DhDrawnChunks");
		}
		// glGetUniformLocation returns -1 for a missing or unused uniform, so all three must exist
		// for cutting.
		return ip_enabledLocation >= 0 && ip_cameraLocation >= 0 && ip_maskLocation >= 0;
	}
}
