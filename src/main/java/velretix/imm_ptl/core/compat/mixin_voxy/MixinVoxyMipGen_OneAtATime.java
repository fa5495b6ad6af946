package velretix.imm_ptl.core.compat.mixin_voxy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import me.cortex.voxy.client.core.model.ColourDepthTextureData;
import me.cortex.voxy.client.core.model.MipGen;
import me.cortex.voxy.common.util.MemoryBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Several Voxy renderers may generate mip maps at the same time, so calls to putTextures are
 * run one at a time.
 */
@Mixin(value = MipGen.class, remap = false)
public class MixinVoxyMipGen_OneAtATime {
	
	/**
	 * One lock shared by every MipGen, as putTextures is static and may be called by several
	 * renderers.
	 */
	@Unique
	private static final Object IP_LOCK = new Object();
	
	@WrapMethod(
		method = "putTextures",
		require = 0
	)
	private static void ip_oneAtATime(
		boolean darkened, ColourDepthTextureData[] textures, MemoryBuffer into,
		Operation<Void> original
	) {
		// Every call, from any renderer, waits here, so mip generation never overlaps.
		synchronized (IP_LOCK) {
			original.call(darkened, textures, into);
		}
	}
}
