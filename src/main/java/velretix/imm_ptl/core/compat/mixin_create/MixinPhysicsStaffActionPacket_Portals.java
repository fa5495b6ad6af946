/*
 * Reroutes two calls made while the server handles a physics staff action packet. For toggleLock,
 * a sending ServerPlayer gets the handler chosen by IPPhysicsStaffPortals.lockHandler for that
 * player and ship. For stopDragging, a sending ServerPlayer gets the server-wide stop instead of
 * the stop on the packet's own handler. A sender that is not a ServerPlayer gets both original
 * calls unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import foundry.veil.api.network.handler.PacketContext;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals;

@Mixin(targets = "dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket", remap = false)
public class MixinPhysicsStaffActionPacket_Portals {
    @WrapOperation(
        method = "handle",
        at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;toggleLock(Ljava/util/UUID;)V"),
        require = 0
    )
    private void ip_routeLock(
        PhysicsStaffServerHandler handler, UUID ship, Operation<Void> original,
        @Local(argsOnly = true) PacketContext ctx
    ) {
        // The pattern match both tests the sender type and binds it for the lock handler lookup.
        if (ctx.player() instanceof ServerPlayer player) {
            // Only the receiving handler is swapped; the ship UUID and the toggle itself are the
            // original ones.
            original.call(IPPhysicsStaffPortals.lockHandler(player, ship, handler), ship);
        }
        else {
            original.call(handler, ship);
        }
    }

    @WrapOperation(
        method = "handle",
        at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;stopDragging(Ljava/util/UUID;)V"),
        require = 0
    )
    private void ip_stopEverywhere(
        PhysicsStaffServerHandler handler, UUID player, Operation<Void> original,
        @Local(argsOnly = true) PacketContext ctx
    ) {
        // Stop the drag across the whole server, not only in the handler's level.
        if (ctx.player() instanceof ServerPlayer serverPlayer) {
            // The original stopDragging is skipped in this branch; the UUID it would have received
            // goes to IPPhysicsStaffPortals together with the whole MinecraftServer.
            IPPhysicsStaffPortals.stopDragging(serverPlayer.server, player);
        }
        else {
            // A sender that is not a ServerPlayer has no server to reach, so the drag is stopped
            // only on the original handler.
            original.call(handler, player);
        }
    }
}
