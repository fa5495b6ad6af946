/*
 * Two injections bracket Sodium's chunk render call: the head hook saves the stencil only when the
 * pass is cutout, and the return hook restores it whatever the pass. The saved state is held by
 * IPVoxyPortalView, so the save and restore pair up only through that class. require = 0 keeps
 * mixin loading going if render's signature no longer matches.
 */
package velretix.imm_ptl.core.compat.mixin_voxy;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyPortalView;

/**
 * Saves the stencil state before Sodium's cutout pass, where Voxy draws, and restores it after each
 * chunk render call.
 */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public class MixinSodiumDefaultChunkRenderer_VoxyStencil {
	
	/**
	 * The parameter list must match render's full signature for the HEAD injection to bind; only
	 * renderPass is read.
	 */
	@Inject(
		method = "render",
		at = @At("HEAD"),
		require = 0
	)
	private void ip_saveStencilBeforeVoxy(
		ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists,
		TerrainRenderPass renderPass, CameraTransform camera, boolean indexedRenderingEnabled,
		CallbackInfo ci
	) {
		// Identity comparison with the shared CUTOUT constant, so every other pass skips the save.
		if (renderPass == DefaultTerrainRenderPasses.CUTOUT) {
			IPVoxyPortalView.saveStencil();
		}
	}
	
	@Inject(
		method = "render",
		at = @At("RETURN"),
		require = 0
	)
	private void ip_restoreStencilAfterVoxy(CallbackInfo ci) {
		// A RETURN injection runs only on normal returns of render, so an exception thrown inside
		// render skips this restore.
		IPVoxyPortalView.restoreStencil();
	}
}
