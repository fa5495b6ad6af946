/*
 * Decides whether a breakable portal still stands on this side. A portal counts as intact when any
 * of its blocks lies in an unloaded chunk. Otherwise every area block must be the portal
 * placeholder, and every frame block outside the corners must be non-air. Sound and particle
 * effects are left empty.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

public class GeneralBreakablePortal extends BreakablePortalEntity {
    public static final EntityType<GeneralBreakablePortal> ENTITY_TYPE =
        createPortalEntityType(GeneralBreakablePortal::new);
    
    public GeneralBreakablePortal(EntityType<?> entityType, Level world) {
        super(entityType, world);
    }
    
    @Override
    protected boolean isPortalIntactOnThisSide() {
        // a portal whose blocks are not all in loaded chunks is treated as intact
        
        for (BlockPos blockPos : blockPortalShape.area) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, so x = 37
            // gives chunk 2 and x = -1 gives chunk -1. Passing false asks for no chunk loading, so
            // a chunk not loaded at full status yields null.
            if (level().getChunk(blockPos.getX() >> 4, blockPos.getZ() >> 4, ChunkStatus.FULL, false) == null) {
                return true;
            }
        }
        
        for (BlockPos blockPos : blockPortalShape.frameAreaWithoutCorner) {
            if (level().getChunk(blockPos.getX() >> 4, blockPos.getZ() >> 4, ChunkStatus.FULL, false) == null) {
                return true;
            }
        }
        
        boolean areaIntact = blockPortalShape.area.stream().allMatch(blockPos ->
            level().getBlockState(blockPos).getBlock() == PortalPlaceholderBlock.instance
        );
        
        boolean frameIntact = blockPortalShape.frameAreaWithoutCorner.stream().allMatch(blockPos ->
            !level().isEmptyBlock(blockPos)
        );
        
        return areaIntact && frameIntact;
    }
    
    @Override
    protected void addSoundAndParticle() {
    
    }
}
