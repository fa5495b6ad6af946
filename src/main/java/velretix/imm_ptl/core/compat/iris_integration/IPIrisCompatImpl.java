/*
 * Bridges to Iris for block-entity rendering and shader-pack queries. beginBlockEntity records the
 * block state's id as Iris's current block entity and wraps the buffer source so each render type
 * gets the block-entity shard once; endBlockEntity later resets that id.
 */
package velretix.imm_ptl.core.compat.iris_integration;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.BufferSourceWrapper;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * References Iris ({@code net.irisshaders.iris.*}) classes. It is only reached through
 * {@link IPIrisCompat}, which checks that the Iris mod is present first.
 */
final class IPIrisCompatImpl {

    private IPIrisCompatImpl() {
    }

    static boolean isShaderPackInUse() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    static MultiBufferSource beginBlockEntity(MultiBufferSource original, BlockState state) {
        Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        // Only when the block state id map exists and a level is rendering; otherwise the original
        // source is returned and the current block entity is left unchanged.
        if (blockStateIds != null && ImmediateState.isRenderingLevel) {
            // A block state missing from the map is recorded as -1.
            CapturedRenderingState.INSTANCE.setCurrentBlockEntity(blockStateIds.getOrDefault(state, -1));
            return new BufferSourceWrapper(
                original,
                (renderType) -> OuterWrappedRenderType.wrapExactlyOnce(
                    "iris:block_entity", renderType, BlockEntityRenderStateShard.INSTANCE
                )
            );
        }
        return original;
    }

    static void endBlockEntity() {
        // Resets to 0, which differs from the -1 that beginBlockEntity records for an unmapped
        // state.
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(0);
    }
}
