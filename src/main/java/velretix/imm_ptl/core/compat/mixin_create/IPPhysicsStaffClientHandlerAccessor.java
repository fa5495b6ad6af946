/*
 * Mixin accessor on Simulated's client physics staff handler that replaces its current
 * ClientDragSession and exposes its map of beams keyed by UUID.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler", remap = false)
public interface IPPhysicsStaffClientHandlerAccessor {
    @Accessor(value = "dragSession", remap = false)
    void ip_setDragSession(PhysicsStaffClientHandler.ClientDragSession dragSession);

    /**
     * Values are typed as Object; single beams can be cast to IPPhysicsStaffBeamAccessor, which
     * this package applies to the nested PhysicsBeam class.
     */
    @Accessor(value = "beams", remap = false)
    Object2ObjectMap<UUID, Object> ip_getBeams();
}
