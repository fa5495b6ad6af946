package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * VanillaSubLevelBlockEntityRenderer keeps its own final
 * {@code RenderBuffers} reference. Refresh that field from the live
 * Minecraft instance before every block entity renders, so it always uses
 * the current buffers.
 */
@Mixin(targets = "dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer", remap = false)
public class MixinSableBlockEntityRenderer_CurrentBuffers {
	
	@Shadow
	@Final
	@Mutable
	private RenderBuffers renderBuffers;
	
	@Inject(
		method = "renderSingleBE",
		at = @At("HEAD"),
		require = 0
	)
	private void ip_useCurrentRenderBuffers(CallbackInfo ci) {
		RenderBuffers current = Minecraft.getInstance().renderBuffers();
		// Only reassigns when the live buffers differ, so the per-block-entity cost is a compare
		// in the common case.
		if (current != null && current != renderBuffers) {
			renderBuffers = current;
		}
	}
}
