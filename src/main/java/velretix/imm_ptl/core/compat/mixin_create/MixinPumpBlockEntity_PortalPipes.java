/*
 * Makes Create pumps treat portal faces as valid endpoints and carry pressure through portals.
 * hasReachedValidEndpoint returns true at its head for a portal face with no pipe on its connected
 * side; every other case is left to Create. For each addPressure call in distributePressureTo, the
 * original pressure is applied first. IPCreatePortalPipes.afterPumpPressure then gets the same
 * arguments plus the Integer from the pump's pipe graph entry for the handler's position.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import java.util.Map;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes;

@Mixin(value = PumpBlockEntity.class, remap = false)
public abstract class MixinPumpBlockEntity_PortalPipes {

    @Inject(method = "hasReachedValidEndpoint", at = @At("HEAD"), cancellable = true)
    private void ip$portalEndpoint(LevelAccessor world, BlockFace blockFace, boolean inbound, CallbackInfoReturnable<Boolean> cir) {
        // A real pipe on the connected side takes precedence, so Create decides that case.
        if (FluidPropagator.getPipe(world, blockFace.getConnectedPos()) != null) {
            return;
        }
        if (IPCreatePortalPipes.isPortalFace(world, blockFace.getPos(), blockFace.getFace())) {
            // The hook can only force true; a non-portal face never becomes false here but falls
            // through to the original check.
            cir.setReturnValue(true);
        }
    }

    @WrapOperation(
        method = "distributePressureTo",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/fluids/FluidTransportBehaviour;addPressure(Lnet/minecraft/core/Direction;ZF)V")
    )
    private void ip$mirrorThroughPortals(
        FluidTransportBehaviour handler,
        Direction direction,
        boolean inbound,
        float pressure,
        Operation<Void> original,
        @Local(ordinal = 0) Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph
    ) {
        // The original pressure is always applied, even for positions missing from the graph.
        original.call(handler, direction, inbound, pressure);
        var entry = pipeGraph.get(handler.getPos());
        // Positions absent from the graph get no portal pass-through.
        if (entry == null) {
            return;
        }
        // Only the Integer half of the graph entry is passed on; the per-direction map is not
        // used.
        IPCreatePortalPipes.afterPumpPressure(handler, direction, inbound, pressure, entry.getFirst());
    }
}
