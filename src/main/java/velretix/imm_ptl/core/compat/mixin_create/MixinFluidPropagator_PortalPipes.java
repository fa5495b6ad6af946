/*
 * Two static hooks into Create's FluidPropagator, both delegating portal geometry to
 * IPCreatePortalPipes. One vetoes the open-end state on a pipe side that faces a portal. The other
 * runs after a changed pipe has been propagated normally and continues across portals, receiving
 * the visited set the normal pass built.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.fluids.FluidPropagator;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes;

/**
 * Portal-open fluid pipes. A pipe side facing a portal (with no pipe beside it)
 * is not an open end, and pipe changes are propagated across portals after
 * the normal propagation.
 */
@Mixin(value = FluidPropagator.class, remap = false)
public abstract class MixinFluidPropagator_PortalPipes {

    /**
     * Cancellable HEAD injection into the static isOpenEnd check. No require override is given, so
     * default Mixin requirements apply.
     */
    @Inject(method = "isOpenEnd", at = @At("HEAD"), cancellable = true)
    private static void ip$portalIsNoOpenEnd(
        BlockGetter reader, BlockPos pos,
        Direction side,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Both conditions must hold. A real pipe on that side is left to Create, and an override
        // happens only when the side is empty of pipe and is reported as a portal face.
        if (FluidPropagator.getPipe(reader, pos.relative(side)) == null
            && IPCreatePortalPipes.isPortalFace(reader, pos, side)) {

            // Cancels with false. Any other case lets isOpenEnd compute its usual answer.
            cir.setReturnValue(false);
        }
    }

    @Inject(
        method = "propagateChangedPipe",
        at = @At("TAIL")
    )
    private static void ip$propagateAcrossPortals(
        LevelAccessor world, BlockPos pipePos,
        BlockState pipeState,
        CallbackInfo ci,
        @Local(ordinal = 0) Set<BlockPos> visited
    ) {
        // The shared visited set lets the cross-portal step see which positions the normal pass
        // already reached.
        IPCreatePortalPipes.propagateAcross(world, pipePos, pipeState, visited);
    }
}
