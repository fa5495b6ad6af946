// Stand-in for Registrate's BlockEntry (the library Create registers its blocks with): it is not served by any
// registry here; only the members this mod calls. Holds the block made for the entry.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> implements Supplier<T> {
    private final T block;

    public BlockEntry(T block) {
        this.block = block;
    }

    @Override
    public T get() {
        return block;
    }

    public BlockState getDefaultState() {
        return block.defaultBlockState();
    }
}
