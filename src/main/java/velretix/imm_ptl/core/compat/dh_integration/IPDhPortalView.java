package velretix.imm_ptl.core.compat.dh_integration;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * For each dimension seen through a portal chain in the last frame, keeps the camera position transformed
 * through that chain, as a view position for Distant Horizons in that dimension.
 */
public final class IPDhPortalView {
    private IPDhPortalView() {}
    
    /**
     * Main flag of this feature.
     */
    public static volatile boolean ENABLED = true;
    
    /**
     * Every dimension to one view position in that dimension.
     * It is replaced with a new copy on each update and never modified after being published, so every
     * read sees a consistent map.
     */
    private static volatile Map<ResourceKey<Level>, Vec3> VIEW_POSITIONS = Map.of();

    public static void updateFromLastFrame(Vec3 cameraPos, ResourceKey<Level> cameraDim) {
        // The new map starts from the previous positions, so a dimension whose chain broke keeps
        // its last known view position.
        Map<ResourceKey<Level>, Vec3> result = new HashMap<>(VIEW_POSITIONS);
        for (List<WeakReference<Portal>> chain : RenderStates.lastPortalRenderInfos) {
            Vec3 pos = cameraPos;
            ResourceKey<Level> dim = cameraDim;
            boolean intact = true;
            for (WeakReference<Portal> ref : chain) {
                Portal portal = ref.get();
                if (portal == null || portal.isRemoved()) {
                    // A portal of the chain is gone; the previous position is kept.
                    intact = false;
                    break;
                }
                pos = portal.transformPoint(pos);
                dim = portal.getDestDim();
            }
            // Chains that end back in the camera's own dimension are skipped, so it never gets a
            // view position here.
            if (intact && !dim.equals(cameraDim)) {
                result.put(dim, pos);
            }
        }
        // The map is published with one volatile write after it is fully built.
        VIEW_POSITIONS = result;
    }
    
    private static Boolean dhLoaded = null;
    
    public static boolean isDhLoaded() {
        if (dhLoaded == null) {
            dhLoaded = ModList.get() != null && ModList.get().isLoaded("distanthorizons");
        }
        return dhLoaded;
    }

    /**
     * @return the view position of {@code dim} kept from the latest portal chain into it, or null if there is none.
     */
    @Nullable
    public static Vec3 viewPositionIn(ResourceKey<Level> dim) {
        return VIEW_POSITIONS.get(dim);
    }
}
