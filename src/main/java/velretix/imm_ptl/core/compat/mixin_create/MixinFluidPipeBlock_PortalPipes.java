/*
 * Extends FluidPipeBlock.canConnectTo so a pipe reports a connection toward a neighbour block
 * state that IPCreatePortalPipes recognises as a portal placeholder facing it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes;

// Pipes may connect to a portal placeholder facing them.
@Mixin(value = FluidPipeBlock.class, remap = false)
public abstract class MixinFluidPipeBlock_PortalPipes {
    /**
     * No require or expect override is given here, unlike most hooks in this package, so the
     * default Mixin requirements apply. Cancellable lets a match short-circuit with true.
     */
    @Inject(method = "canConnectTo", at = @At("HEAD"), cancellable = true)
    private static void ip$connectToPortal(
        BlockAndTintGetter world,
        BlockPos neighbourPos,
        BlockState neighbour,
        Direction direction,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only a positive match overrides. Placeholders facing another way, and ordinary blocks,
        // get Create's normal answer.
        if (IPCreatePortalPipes.isPlaceholderFacing(neighbour, direction)) {
            cir.setReturnValue(true);
        }
    }
}
