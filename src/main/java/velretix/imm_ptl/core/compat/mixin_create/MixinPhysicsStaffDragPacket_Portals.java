/*
 * Wraps the drag call in the drag packet's server handling. The drag goes to the
 * PhysicsStaffServerHandler of the level that IPPhysicsStaffPortals.dragLevel picks for the
 * sending player and ship, and is dropped when that level is null. Before the call, the anchor is
 * remapped against that target handler and the orientation against the sender, while the goal
 * passes through unchanged. The steps are ordered: level, then handler, then anchor, then
 * orientation.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import foundry.veil.api.network.handler.ServerPacketContext;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals;

@Mixin(targets = "dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffDragPacket", remap = false)
public class MixinPhysicsStaffDragPacket_Portals {
    @WrapOperation(
        method = "handle",
        at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;drag(Ljava/util/UUID;Ljava/util/UUID;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Quaterniondc;)V"),
        require = 0
    )
    private void ip_routeDrag(
        PhysicsStaffServerHandler handler, UUID player, UUID ship, Vector3dc goal, Vector3dc anchor,
        Quaterniondc ori,
        Operation<Void> original,
        @Local(argsOnly = true) ServerPacketContext ctx
    ) {
        // The server packet context yields a ServerPlayer directly, so no type check is needed
        // before the portal lookups.
        ServerPlayer sp = ctx.player();
        // Route the drag to the handler of the level the ship is in; drop it when there is none.
        ServerLevel level = IPPhysicsStaffPortals.dragLevel(sp, ship);
        if (level == null) {
            return;
        }
        // Chosen from the resolved level, this handler may differ from the one the packet
        // originally called.
        PhysicsStaffServerHandler target = PhysicsStaffServerHandler.get(level);
        // Needs the target handler, so it can only run after the level has been resolved.
        Vector3dc mappedAnchor = IPPhysicsStaffPortals.dragAnchor(target, player, ship, anchor);
        Quaterniondc orientation = IPPhysicsStaffPortals.dragOrientation(sp, ship, ori);
        // The original drag runs on the target handler; player, ship and goal are passed through
        // as received.
        original.call(target, player, ship, goal, mappedAnchor, orientation);
    }
}
