/*
 * Mixin accessor that exposes the private data field of Voxy's Iris render pipeline to this mod's
 * other code.
 */
package velretix.imm_ptl.core.compat.mixin_voxy;

import me.cortex.voxy.client.core.IrisVoxyRenderPipeline;
import me.cortex.voxy.client.iris.IrisVoxyRenderPipelineData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IrisVoxyRenderPipeline.class, remap = false)
public interface IPVoxyIrisRenderPipelineAccessor {
	@Accessor("data")
	IrisVoxyRenderPipelineData ip_getData();
}
