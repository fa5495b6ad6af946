package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;

/**
 * Straddle cutting for raytraces. Raycast block checks take each block's shape and fluid shape
 * from {@link ClipContext#getBlockShape} / {@link ClipContext#getFluidShape}, so cutting the
 * shape at a plot-space position hides the same half from every raycast. Plot space only.
 */
@Mixin(ClipContext.class)
public class MixinClipContext_StraddleCut {

    @ModifyReturnValue(method = "getBlockShape", at = @At("RETURN"), require = 0)
    private VoxelShape ip_cutBlockShape(VoxelShape shape, BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        // Leaves empty shapes, non-Level getters and positions outside plot space uncut, so
        // ordinary world raycasts keep their shapes.
        if (shape.isEmpty() || !(blockGetter instanceof Level level) || !IPSableCompatHelper.isPlotSpacePosition(blockPos.getX(), blockPos.getZ())) {
            return shape;
        }
        // The last argument selects the fluid variant: false here for block shapes, true for fluid
        // shapes.
        return IPStraddleInteraction.raycastShape(level, blockPos, shape, false);
    }

    @ModifyReturnValue(method = "getFluidShape", at = @At("RETURN"), require = 0)
    private VoxelShape ip_cutFluidShape(VoxelShape shape, FluidState fluidState, BlockGetter blockGetter, BlockPos blockPos) {
        if (shape.isEmpty() || !(blockGetter instanceof Level level) || !IPSableCompatHelper.isPlotSpacePosition(blockPos.getX(), blockPos.getZ())) {
            return shape;
        }
        return IPStraddleInteraction.raycastShape(level, blockPos, shape, true);
    }
}
