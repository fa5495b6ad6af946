// Stand-in for Minecraft's nether PortalShape: the game is the host and is not rebuilt here; only the frame test a mixin of this mod reads.
package net.minecraft.world.level.portal;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PortalShape {
    private static final BlockBehaviour.StatePredicate FRAME = (state, level, pos) -> state.is(Blocks.OBSIDIAN);
}
