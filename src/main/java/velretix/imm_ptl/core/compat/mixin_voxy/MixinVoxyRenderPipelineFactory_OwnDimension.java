package velretix.imm_ptl.core.compat.mixin_voxy;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.cortex.voxy.client.core.RenderPipelineFactory;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyIrisPipelines;

/**
 * Voxy's factory reads whatever pipeline Iris holds as current, which may belong to another dimension.
 * Hand it the pipeline for the dimension of the render system being created instead.
 */
@Mixin(value = RenderPipelineFactory.class, remap = false)
public class MixinVoxyRenderPipelineFactory_OwnDimension {
	
	@WrapOperation(
		method = "createIrisPipeline",
		at = @At(
			value = "INVOKE",
			target = "Lnet/irisshaders/iris/pipeline/PipelineManager;getPipelineNullable()Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;"
		),
		require = 0
	)
	private static WorldRenderingPipeline ip_ownDimensionPipeline(
		PipelineManager manager, Operation<WorldRenderingPipeline> original
	) {
		// The original getPipelineNullable call is never made; the manager argument is ignored.
		return IPVoxyIrisPipelines.pipelineForNewRenderSystem();
	}
}
