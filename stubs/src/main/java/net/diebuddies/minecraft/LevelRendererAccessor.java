// Stand-in for Physics Mod's LevelRendererAccessor (its mixin adds it to the LevelRenderer): the mod is not served by
// any registry here; only the members this mod calls.
package net.diebuddies.minecraft;

import net.diebuddies.render.MainRenderer;

public interface LevelRendererAccessor {
    MainRenderer getMainRenderer();
}
