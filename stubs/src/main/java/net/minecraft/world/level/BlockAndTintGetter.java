// Stand-in for Minecraft's BlockAndTintGetter: the game is the host and is not rebuilt here; a block getter that also
// answers light and tint (nothing this mod reads).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
    /** How much a face is darkened when shaded: the game's values for a dimension without constant ambient light. */
    default float getShade(net.minecraft.core.Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }
}
