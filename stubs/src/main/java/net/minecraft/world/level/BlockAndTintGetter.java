// Stand-in for Minecraft's BlockAndTintGetter: the game is the host and is not rebuilt here; a block getter that also
// answers light and tint (nothing this mod reads).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
