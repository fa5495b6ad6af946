package velretix.imm_ptl.core.mixin.common.mc_util;

import net.minecraft.world.level.entity.LevelEntityGetterAdapter;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks the game's own entity getter of a level, so that it can be found inside getters that other mods wrap around
 * it.
 */
@Mixin(LevelEntityGetterAdapter.class)
public interface IELevelEntityGetterAdapter {
}
