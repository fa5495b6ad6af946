/*
 * Mixin accessor that exposes the server physics staff handler's draggingSessions map by UUID. Its
 * values are typed as Object and can be read through IPPhysicsStaffDragSessionAccessor.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler", remap = false)
public interface IPPhysicsStaffServerHandlerAccessor {

    @Accessor(value = "draggingSessions", remap = false)
    Map<UUID, Object> ip_getDraggingSessions();
}
