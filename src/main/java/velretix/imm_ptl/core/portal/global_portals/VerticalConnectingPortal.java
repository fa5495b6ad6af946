package velretix.imm_ptl.core.portal.global_portals;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A global portal lying flat across a whole level at one height, as its floor (normal up) or ceiling (normal down),
 * leading to another level stacked below or above.
 */
public class VerticalConnectingPortal extends GlobalTrackedPortal {
    /**
     * Its own entity type, so it comes back as this class and can be told apart from other global
     * portals.
     */
    public static final EntityType<VerticalConnectingPortal> ENTITY_TYPE = createPortalEntityType(VerticalConnectingPortal::new);
    
    public VerticalConnectingPortal(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }
}
