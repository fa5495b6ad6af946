/*
 * Hooks the physics staff drag session's tick and removal so that dragging works through portals.
 * In physicsTick, the level's lookup of the player by UUID passes through
 * IPPhysicsStaffPortals.dragPlayer along with the session's ship id, and the goal vector goes to
 * mapGoal before the quaternion transforms it. When the session is removed, onDragRemoved gets the
 * same player and ship ids. Each hook reads those ids through IPPhysicsStaffDragSessionAccessor.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession", remap = false)
public class MixinPhysicsStaffDragSession_Portals {

    @WrapOperation(
        method = "physicsTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"),
        require = 0
    )
    private Player ip_dragPlayer(
        ServerLevel level, UUID uuid, Operation<Player> original
    ) {
        IPPhysicsStaffDragSessionAccessor self = (IPPhysicsStaffDragSessionAccessor) this;
        // The level's own lookup always runs first; dragPlayer receives its result, which may be
        // null, together with the level, the player UUID and the ship id, and returns the player
        // the tick uses.
        return IPPhysicsStaffPortals.dragPlayer(level, uuid, self.ip_getSubLevel().getUniqueId(), original.call(level, uuid));
    }

    @WrapOperation(
        method = "physicsTick",
        at = @At(value = "INVOKE", target = "Lorg/joml/Quaterniond;transformInverse(Lorg/joml/Vector3d;)Lorg/joml/Vector3d;"),
        require = 0
    )
    private Vector3d ip_mapGoal(
        Quaterniond q, Vector3d goal, Operation<Vector3d> original
    ) {
        IPPhysicsStaffDragSessionAccessor self = (IPPhysicsStaffDragSessionAccessor) this;
        // mapGoal's return value is ignored, so any mapping must change goal in place, and it runs
        // before the inverse rotation so the rotation applies to the mapped goal.
        IPPhysicsStaffPortals.mapGoal(self.ip_getPlayerUUID(), self.ip_getSubLevel().getUniqueId(), goal);
        return original.call(q, goal);
    }

    // Clears the portal drag state for this player and ship when the drag session is removed.
    @Inject(method = "onRemoved", at = @At("HEAD"), require = 0)
    private void ip_onRemoved(CallbackInfo ci) {
        IPPhysicsStaffDragSessionAccessor self = (IPPhysicsStaffDragSessionAccessor) this;
        IPPhysicsStaffPortals.onDragRemoved(self.ip_getPlayerUUID(), self.ip_getSubLevel().getUniqueId());
    }
}
