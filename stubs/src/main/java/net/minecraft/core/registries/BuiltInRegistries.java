// Stand-in for Minecraft's built-in registries: only the ones this mod registers into.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
    /**
     * An unknown id gives null here; the game's block registry gives air instead.
     */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>();
}
