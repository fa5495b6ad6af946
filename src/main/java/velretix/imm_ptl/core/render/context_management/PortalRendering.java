package velretix.imm_ptl.core.render.context_management;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.compat.dh_integration.IPDhLodOcclusion;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.Plane;

/**
 * Which portals are being rendered through right now, outermost first. The portal renderer pushes a layer before it
 * draws the view through a portal and pops it afterwards; with no layer the frame is the ordinary view.
 */
public class PortalRendering {
    private static final Deque<Portal> portalLayers = new ArrayDeque<>();
    /** The camera position outside every portal, taken when the first layer is pushed. */
    private static @Nullable Vec3 outerCameraPos = null;
    
    public static boolean isRendering() {
        return !portalLayers.isEmpty();
    }
    
    /** 0 outside any portal, 1 inside one portal, 2 inside a portal seen through another, ... */
    public static int getPortalLayer() {
        return portalLayers.size();
    }
    
    /** The innermost portal rendered through, or null outside any portal. */
    public static @Nullable Portal getRenderingPortal() {
        // Layers are added at the end, so the last one is the innermost.
        return portalLayers.peekLast();
    }
    
    /**
     * The camera position carried through every portal layer (outermost first), i.e. where the camera sits in the
     * world being rendered; the camera position itself outside any portal (zero before the camera was set up).
     */
    public static Vec3 getRenderingCameraPos() {
        // While any layer is pushed, the position taken at the first push is used, so each
        // portal's transform is applied to the outer camera exactly once.
        Vec3 pos = outerCameraPos != null ? outerCameraPos : CHelper.getCurrentCameraPos();
        if (pos == null) {
            pos = Vec3.ZERO;
        }
        // The deque iterates outermost first, so with two layers the result is
        // inner.transformPoint(outer.transformPoint(camera)).
        for (Portal portal : portalLayers) {
            pos = portal.transformPoint(pos);
        }
        return pos;
    }
    
    /**
     * The plane at the destination of the innermost portal whose positive side is what the portal shows: things
     * between the carried camera and the destination plane are behind the portal and are clipped. Null outside any
     * portal.
     */
    public static @Nullable Plane getActiveClippingPlane() {
        Portal portal = getRenderingPortal();
        if (portal == null) {
            return null;
        }
        // The normal points out of the portal's front. Carried to the destination and flipped, it
        // points into what the portal shows; it is normalized to length 1.
        Vec3 contentDirection = portal.transformLocalVecNonScale(portal.getNormal()).scale(-1).normalize();
        return new Plane(portal.getDestPos(), contentDirection);
    }
    
    /**
     * Enters a portal: what is rendered until the matching pop is the view through it. A depth capture of Distant
     * Horizons' LODs kept for the new layer is dropped.
     */
    public static void pushPortalLayer(Portal portal) {
        // Taken only at the first push, before any portal is added, so it is the camera outside
        // every portal.
        if (portalLayers.isEmpty()) {
            outerCameraPos = CHelper.getCurrentCameraPos();
        }
        portalLayers.addLast(portal);
        // This snapshots the whole chain as it stands now. Weak references keep no portal alive
        // after it is removed from its level.
        List<WeakReference<Portal>> chain = new ArrayList<>();
        for (Portal layer : portalLayers) {
            chain.add(new WeakReference<>(layer));
        }
        RenderStates.portalRenderInfos.add(chain);
        // The layer number is passed after the add, so it is 1 for the first portal.
        IPDhLodOcclusion.onPortalLayerPushed(getPortalLayer());
    }
    
    public static void popPortalLayer() {
        // ArrayDeque.removeLast throws NoSuchElementException when nothing is pushed, so every pop
        // must match a push.
        portalLayers.removeLast();
        if (portalLayers.isEmpty()) {
            // Cleared at the last pop, so the next first push takes a fresh camera position.
            outerCameraPos = null;
        }
    }
}
