package velretix.imm_ptl.core.compat.mixin_voxy;

import java.util.Map;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reach the Iris dimension→pipeline map, to know which dimension Iris pipelines are built for.
 */
@Mixin(value = PipelineManager.class, remap = false)
public interface IPVoxyIrisPipelineManagerAccessor {
	/**
	 * Mixin accessor generated over Iris's private field; the name must match the field exactly or
	 * the accessor fails to apply.
	 */
	@Accessor("pipelinesPerDimension")
	Map<NamespacedId, WorldRenderingPipeline> ip_getPipelinesPerDimension();
}
