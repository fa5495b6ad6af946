// Stand-in for Minecraft's LevelReader: the game is the host and is not rebuilt here; the read side of a level
// (nothing beyond the block getter that this mod reads).
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
