/*
 * Mixin accessor that reads a server-side physics staff DragSession: the dragging player's UUID,
 * the ServerSubLevel being dragged, the plot anchor, the goal relative to the player, and the held
 * orientation as a double-precision quaternion.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession", remap = false)
public interface IPPhysicsStaffDragSessionAccessor {

    @Accessor(value = "playerUUID", remap = false)
    UUID ip_getPlayerUUID();

    @Accessor(value = "subLevel", remap = false)
    ServerSubLevel ip_getSubLevel();

    @Accessor(value = "plotAnchor", remap = false)
    Vector3d ip_getPlotAnchor();

    @Accessor(value = "playerRelativeGoal", remap = false)
    Vector3d ip_getPlayerRelativeGoal();

    @Accessor(value = "orientation", remap = false)
    Quaterniond ip_getOrientation();
}
