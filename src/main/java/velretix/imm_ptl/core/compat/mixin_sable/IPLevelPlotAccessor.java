/*
 * Mixin accessor that exposes three fields of Sable's LevelPlot: the chunk holder array, the list
 * of loaded chunk holders, and the map from block position to block entity sub-level actor.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelPlot.class, remap = false)
public interface IPLevelPlotAccessor {
    @Accessor("chunks")
    PlotChunkHolder[] ip_getChunkHolders();

    /**
     * An accessor returns the field's own list object, so changes made through it alter the plot's
     * state directly.
     */
    @Accessor("loadedChunks")
    List<PlotChunkHolder> ip_getLoadedChunkList();

    @Accessor("blockEntityActors")
    Object2ObjectOpenHashMap<BlockPos, BlockEntitySubLevelActor> ip_getBlockEntityActors();
}
