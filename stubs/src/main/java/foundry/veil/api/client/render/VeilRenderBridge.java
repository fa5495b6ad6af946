// Stand-in for Veil's VeilRenderBridge: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.client.render;

import net.minecraft.client.renderer.culling.Frustum;

public final class VeilRenderBridge {
    private VeilRenderBridge() {
    }

    public static CullFrustum create(Frustum frustum) {
        return new CullFrustum(frustum);
    }

    /** Veil's view of a frustum. */
    public record CullFrustum(Frustum frustum) {
    }
}
