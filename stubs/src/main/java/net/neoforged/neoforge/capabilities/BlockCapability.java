// Stand-in for NeoForge's BlockCapability: the game is the host and is not rebuilt here; a named capability of blocks
// and the providers registered for it, asked in order.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    /** What a registered provider answers for one block; null when it has nothing there. */
    public interface Provider<T, C> {
        T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }

    private final String name;
    private final List<Provider<T, C>> providers = new ArrayList<>();

    private BlockCapability(String name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(String name) {
        return new BlockCapability<>(name);
    }

    public void register(Provider<T, C> provider) {
        providers.add(provider);
    }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // Asks all providers for any block. NeoForge asks only that block's providers.
        for (Provider<T, C> provider : providers) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
