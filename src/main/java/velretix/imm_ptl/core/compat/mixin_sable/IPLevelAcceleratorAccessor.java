/*
 * Mixin accessor that exposes the non-public level field of Sable's LevelAccelerator; remap is
 * off, so the field name is used as written.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelAccelerator.class, remap = false)
public interface IPLevelAcceleratorAccessor {
    @Accessor("level")
    Level ip_getLevel();
}
