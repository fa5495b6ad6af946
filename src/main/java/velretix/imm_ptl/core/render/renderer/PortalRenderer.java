package velretix.imm_ptl.core.render.renderer;

import java.util.function.Supplier;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.IPGlobalPortalFade;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * The decisions of the portal renderer: how far portals are drawn and which are skipped. (The drawing of other levels
 * through portals is not part of this mod's code here.)
 */
public class PortalRenderer {
    /** How far from the camera portals are drawn, in blocks: the render distance of the pass. */
    public static double getRenderRange() {
        // Chunks to blocks: a render distance of 12 gives 192.0.
        return WorldRenderInfo.getRenderDistance() * 16.0;
    }
    
    /**
     * Whether the view through the portal is not drawn: it is invisible, the layer limit is reached, the camera is
     * behind it, it is farther than its view range (the render range, or a global portal's longer fade range), its
     * destination has no client level, or it is out of the frustum (asked last, as it is the costliest).
     */
    public static boolean shouldSkipRenderingPortal(Portal portal, Supplier<Frustum> frustumSupplier) {
        if (!portal.isVisible() || portal.getDestDim() == null) {
            return true;
        }
        // The layers already open are counted. With maxPortalLayer 2, portals seen through two
        // nested portals are not drawn.
        if (PortalRendering.getPortalLayer() >= IPConfig.getConfig().maxPortalLayer) {
            return true;
        }
        Vec3 cameraPos = PortalRendering.getRenderingCameraPos();
        // This is tested with the camera carried through the open layers. A distance of 0 or less
        // is on the plane or behind it.
        if (portal.getDistanceToPlane(cameraPos) <= 0) {
            return true;
        }
        if (portal.getDistanceToNearestPointInPortal(cameraPos) > IPGlobalPortalFade.viewRange(portal)) {
            return true;
        }
        if (ClientWorldLoader.getOptionalWorld(portal.getDestDim()) == null) {
            return true;
        }
        // The supplier is asked only here, after every cheaper test passed. A null frustum means
        // no frustum test, and the portal is drawn.
        Frustum frustum = frustumSupplier.get();
        return frustum != null && !frustum.isVisible(portal.getBoundingBox());
    }
}
