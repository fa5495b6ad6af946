package velretix.imm_ptl.core.compat.mixin_voxy;

import java.util.List;

import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.commonImpl.VoxyCommon;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;

/**
 * When Voxy shuts down its instance, first shut down the Voxy renderer of every dimension's level
 * renderer, not only the current one.
 */
@Mixin(value = VoxyCommon.class, remap = false)
public class MixinVoxyCommon_ShutdownAllRenderers {
	
	@Inject(
		method = "shutdownInstance",
		at = @At("HEAD"),
		require = 0
	)
	private static void ip_shutdownEveryDimension(CallbackInfo ci) {
		// Copies the values first, because shutting a renderer down may change the map during
		// iteration.
		for (LevelRenderer levelRenderer : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.values())) {
			((IGetVoxyRenderSystem) levelRenderer).voxy$shutdownRenderer();
		}
	}
}
