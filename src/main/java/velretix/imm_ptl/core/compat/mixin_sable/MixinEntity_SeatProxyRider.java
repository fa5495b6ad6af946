/*
 * Cancels Entity.positionRider for seat proxy vehicles and moves the passenger to the seat
 * position that the client or server straddle-seat helper returns. When that helper returns null,
 * the vanilla placement runs as usual.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPSeatProxies;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleSeats;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatsClient;

/**
 * Riders of seat proxies are placed at the seat's world position on both sides, replacing the
 * vanilla placement when that position is known.
 */
@Mixin(Entity.class)
public class MixinEntity_SeatProxyRider {

    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
        at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_placeOnSeat(Entity passenger, Entity.MoveFunction moveFunction, CallbackInfo ci) {
        var vehicle = (Entity) (Object) this;
        if (!IPSeatProxies.isProxy(vehicle)) {
            return;
        }
        // A client-side level asks the client helper and a server level asks the common helper;
        // either may return null.
        Vec3 pos = vehicle.level().isClientSide()
            ? IPStraddleSeatsClient.riderPosition(vehicle)
            : IPStraddleSeats.riderPosition(vehicle);
        // The call is cancelled only after the passenger has been moved, so a null position leaves
        // vanilla positioning untouched.
        if (pos != null) {
            moveFunction.accept(passenger, pos.x, pos.y, pos.z);
            ci.cancel();
        }
    }
}
