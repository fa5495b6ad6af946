/*
 * Gives a pipe connection whose side faces a portal face, with no pipe beside it, a portal flow
 * source. The check runs at the head of determineSource: when a pipe exists on that side, or the
 * side is not a portal face, Create's own logic runs. Otherwise the source is set to a
 * PortalSource for this block face, and true is returned without running the original.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.fluids.FlowSource;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.PipeConnection;

import java.util.Optional;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes;

@Mixin(value = PipeConnection.class, remap = false)
public abstract class MixinPipeConnection_PortalPipes {
    /**
     * Shadowed fields of the connection: the side it faces, and its current and previous flow
     * sources.
     */
    @Shadow
    public Direction side;
    @Shadow
    Optional<FlowSource> source;
    @Shadow
    Optional<FlowSource> previousSource;

    @Inject(method = "determineSource", at = @At("HEAD"), cancellable = true)
    private void ip$portalSource(Level world, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (FluidPropagator.getPipe(world, pos.relative(side)) != null) {
            return;
        }
        if (!IPCreatePortalPipes.isPortalFace(world, pos, side)) {
            return;
        }

        // orElse(null) turns an empty previous source into null, which then fails the instanceof
        // check below.
        var previous = previousSource.orElse(null);
        // A previous PortalSource is reused as the same instance; an empty or non-portal previous
        // source is replaced by a new one for (pos, side).
        source = previous instanceof IPCreatePortalPipes.PortalSource
            ? previousSource
            : Optional.of(new IPCreatePortalPipes.PortalSource(new BlockFace(pos, side)));
        // Setting the return value cancels determineSource, so Create's source search never runs
        // for portal faces.
        cir.setReturnValue(true);
    }
}
