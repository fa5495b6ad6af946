// Stand-in for Catnip's AnimationTickHolder: the mod is not served by any registry here; only the members this mod
// calls. Create counts its own client ticks, which run with the game's; here the level's game time stands for them.
package net.createmod.catnip.animation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AnimationTickHolder {
    /** The time to draw at, in ticks. */
    public static float getRenderTime(LevelAccessor level) {
        // Whole ticks only here; Catnip adds the frame's partial tick.
        return level instanceof Level l ? l.getGameTime() : 0;
    }
}
