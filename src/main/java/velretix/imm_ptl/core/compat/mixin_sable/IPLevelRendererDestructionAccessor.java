/*
 * Mixin accessor on the vanilla LevelRenderer that exposes its destructionProgress map, which
 * holds a sorted set of block destruction progress entries for each long key.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.level.BlockDestructionProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Remap stays on here, unlike the Sable accessors, because LevelRenderer is a Minecraft class with
 * mapped field names.
 */
@Mixin(LevelRenderer.class)
public interface IPLevelRendererDestructionAccessor {
    @Accessor("destructionProgress")
    Long2ObjectMap<SortedSet<BlockDestructionProgress>> ip_getDestructionProgress();
}
