package garleto.rapier.collider;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link BlockGetter} implementation that provides access to a single block at position {@link BlockPos#ZERO}.
 *
 * <p> The block at the origin is the one given to {@link #setup} and every other position is air. Height limits
 * come from the wrapped level.
 */
@ApiStatus.Internal
public final class PhysicsColliderBlockGetter implements BlockGetter {
    /**
     * Only height limits are read from the wrapped level; block, fluid and block-entity queries
     * never reach it.
     */
    private final BlockGetter level;
    private BlockState state;

    public PhysicsColliderBlockGetter(final BlockGetter level) {
        this.level = level;
        // Starts as air, so a getter queried before setup reports an empty world.
        this.state = Blocks.AIR.defaultBlockState();
    }

    /**
     * Replaces the block at the origin; reusing one getter for another block needs only another
     * call, and null is rejected.
     */
    public void setup(final BlockState state) {
        this.state = Objects.requireNonNull(state, "state");
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(@NotNull final BlockPos pos) {
        // No block entity at any position, the origin included.
        return null;
    }

    @Override
    public @NotNull BlockState getBlockState(@NotNull final BlockPos pos) {
        return BlockPos.ZERO.equals(pos) ? this.state : Blocks.AIR.defaultBlockState();
    }

    @NotNull
    @Override
    public FluidState getFluidState(@NotNull final BlockPos pos) {
        // The fluid at the origin follows the block state, so a waterlogged block still reports
        // its water.
        return BlockPos.ZERO.equals(pos) ? this.state.getFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public int getHeight() {
        return this.level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return this.level.getMinBuildHeight();
    }
}
