package velretix.imm_ptl.core.compat;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCrossingTrace;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderTrace;
import velretix.imm_ptl.core.compat.create_integration.IPCreateSeatedView;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;
import velretix.imm_ptl.core.portal.Portal;

/**
 * The seated view through a portal, from a ship seat or, when Create is loaded, from Create.
 */
public final class IPSeatedView {
    /**
     * Read once when the class loads, so Create's classes are only reached when it is loaded.
     */
    private static final boolean CREATE = ModList.get().isLoaded("create");
    
    /**
     * A seated view through a portal.
     *
     * @param portal the portal the seated view goes through
     * @param origin the view origin
     */
    public record View(Portal portal, Vec3 origin) {}
    
    private IPSeatedView() {}
    
    /**
     * The ship seat's view when it has both a portal and an origin, otherwise Create's when Create is loaded;
     * null when there is none.
     */
    @Nullable
    public static View of(float partialTick) {
        Portal shipPortal = IPShipBlockInteraction.seatedViewPortal(partialTick);
        // A ship seat without a view origin falls through to Create rather than returning a
        // partial view.
        if (shipPortal != null) {
            Vec3 origin = IPShipBlockInteraction.seatedViewOrigin(partialTick);
            if (origin != null) {
                return new View(shipPortal, origin);
            }
        }
        // The Create classes are touched only behind this flag.
        return CREATE ? IPCreateSeatedView.of(partialTick) : null;
    }
    
    /**
     * Ends the frame for Create's rider and crossing traces; does nothing when Create is not loaded.
     */
    public static void afterFrame(boolean crossPortal) {
        if (!CREATE) {
            return;
        }
        // The rider trace ends before the crossing trace.
        IPCreateRiderTrace.afterFrame(crossPortal);
        IPCreateCrossingTrace.afterFrame();
    }
}
