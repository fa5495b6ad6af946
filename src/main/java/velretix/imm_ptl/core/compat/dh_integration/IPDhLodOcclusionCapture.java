/*
 * Before each Distant Horizons shader render pass, gathers DH's depth texture id, its projection
 * matrix and its depth range and direction, then hands them to IPDhLodOcclusion.capture for the
 * current portal layer. Missing pieces skip the capture for that event, and anything thrown turns
 * the occlusion off through IPDhLodOcclusion.disable.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.util.math.DhMat4f;

/**
 * see {@link IPDhLodOcclusion} for details.
 */
public final class IPDhLodOcclusionCapture extends DhApiBeforeApplyShaderRenderEvent {
    /**
     * Only init creates an instance, the one bound to DH's event bus.
     */
    private IPDhLodOcclusionCapture() {
    }

    /**
     * Registers the capture with Distant Horizons' event bus.
     */
    public static void init() {
        DhApi.events.bind(DhApiBeforeApplyShaderRenderEvent.class, new IPDhLodOcclusionCapture());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        // Checked before touching DH's API at all.
        if (!IPDhLodOcclusion.ENABLED) {
            return;
        }
        try {
            IDhApiRenderProxy renderProxy = DhApi.Delayed.renderProxy;
            DhApiRenderParam renderParam = event.value;
            if (renderProxy == null || renderParam == null || renderParam.dhProjectionMatrix == null) {
                return;
            }

            DhApiResult<Integer> depthTexture = renderProxy.getDhDepthTextureGlId();
            if (!depthTexture.success || depthTexture.payload == null) {
                return;
            }

            // Example: with ZERO_TO_POS_ONE a depth of 0.25 stays 0.25 in NDC; otherwise scale 2
            // and offset -1 turn it into -0.5.
            boolean zeroToOne = renderProxy.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE;
            // The far depth of DH's depth direction is what an LOD-free pixel holds, so it is
            // passed as the empty depth.
            IPDhLodOcclusion.capture(
                depthTexture.payload,
                DhMat4f.createJomlMatrix(renderParam.dhProjectionMatrix),
                // Depth value to NDC z: unchanged for a [0, 1] depth range, depth * 2 - 1 otherwise
                zeroToOne ? 1 : 2,
                zeroToOne ? 0 : -1,
                renderProxy.getDepthDirection().farDepth
            );
        } catch (Throwable t) {
            // Only the first failure is logged; afterwards the failed flag makes capture and
            // applyTo return early.
            IPDhLodOcclusion.disable(t);
        }
    }
}
