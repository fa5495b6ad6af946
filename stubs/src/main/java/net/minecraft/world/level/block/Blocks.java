// Stand-in for Minecraft's block list: the game is the host and is not rebuilt here; only the blocks this mod names.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Builds the named blocks as plain objects; unlike the game's Blocks, none is registered and none
 * of their states enters BLOCK_STATE_REGISTRY.
 */
public class Blocks {
    public static final Block AIR = new Named("air", BlockBehaviour.Properties.of().air().replaceable());
    public static final Block OBSIDIAN = new Named("obsidian", BlockBehaviour.Properties.of());
    public static final Block GLOWSTONE = new Named("glowstone", BlockBehaviour.Properties.of().lightLevel(state -> 15));
    public static final Block END_PORTAL = new Named("end_portal", BlockBehaviour.Properties.of().noCollission().lightLevel(state -> 15));

    public static final Block LAVA = new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA,
        BlockBehaviour.Properties.of().noCollission().replaceable().lightLevel(state -> 15));

    private static final class Named extends Block {
        private final String name;

        Named(String name, BlockBehaviour.Properties properties) {
            super(properties);
            this.name = name;
        }

        @Override
        public String toString() {
            return "Block{minecraft:" + name + "}";
        }
    }
}
