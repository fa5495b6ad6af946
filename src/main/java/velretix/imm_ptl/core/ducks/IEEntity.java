package velretix.imm_ptl.core.ducks;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;

/** Duck interface for entities. */
public interface IEEntity {
    /** The portals the entity is passing through, updated each tick; null before the entity's first tick. */
    @Nullable
    PortalCollisionHandler ip_getPortalCollisionHandler();
    
    /** Puts the entity in another level (without adding it to that level's entities). */
    void ip_setWorld(Level world);
    
    /** Clears the removal, so that an entity taken out of one level can join another. */
    void ip_unsetRemoved();
}
