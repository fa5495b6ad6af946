package velretix.imm_ptl.core.portal.global_portals;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.portal.Portal;

/** A portal that lives in a level's {@link GlobalPortalStorage} instead of among its entities. */
public class GlobalTrackedPortal extends Portal {
    /**
     * Its own entity type, so a saved or synced portal of this class comes back as this class.
     */
    public static final EntityType<GlobalTrackedPortal> ENTITY_TYPE = createPortalEntityType(GlobalTrackedPortal::new);
    
    public GlobalTrackedPortal(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }
}
