package velretix.imm_ptl.core.portal.nether_portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * A portal standing in a block frame: the server checks it now and then and breaks it, with its cluster, once it is no
 * longer intact; breaking takes its placeholder blocks out.
 */
public abstract class BreakablePortalEntity extends Portal {
    /** Server ticks between two checks of the frame. */
    private static final int CHECK_INTERVAL = 20;
    
    public @Nullable BlockPortalShape blockPortalShape;
    /** An unbreakable portal is neither checked nor broken. */
    public boolean unbreakable = false;
    
    public BreakablePortalEntity(EntityType<?> entityType, Level world) {
        super(entityType, world);
    }
    
    /** The portal's data, then its frame shape and whether it is unbreakable; a tag without them leaves them as they are. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        blockPortalShape = tag.contains("blockPortalShape") ? BlockPortalShape.fromTag(tag.getCompound("blockPortalShape")) : blockPortalShape;
        unbreakable = tag.contains("unbreakable") ? tag.getBoolean("unbreakable") : unbreakable;
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (blockPortalShape != null) {
            tag.put("blockPortalShape", blockPortalShape.toTag());
        }
        tag.putBoolean("unbreakable", unbreakable);
    }
    
    /** Whether the blocks on this side still make the portal. */
    protected abstract boolean isPortalIntactOnThisSide();
    
    /** Client side, each tick: the portal's own sound and particles. */
    protected abstract void addSoundAndParticle();
    
    public boolean isIntactNow() {
        // Without a shape there is nothing to check, so the portal counts as intact.
        return blockPortalShape == null || isPortalIntactOnThisSide();
    }
    
    @Override
    public void tick() {
        super.tick();
        // super.tick() may have removed the portal.
        if (isRemoved()) {
            return;
        }
        if (level().isClientSide()) {
            addSoundAndParticle();
        }
        else if (!unbreakable && tickCount % CHECK_INTERVAL == 0 && !isIntactNow()) {
            breakPortalNow();
        }
    }
    
    /**
     * Breaks the portal and the breakable portals of its cluster: their placeholder blocks become air and they are
     * removed. An unbreakable portal is left as it is.
     */
    public void breakPortalNow() {
        // The removed check ends the recursion: when the other cluster portals break, they call
        // back here and return at once.
        if (unbreakable || isRemoved()) {
            return;
        }
        // The cluster is gathered while this portal is still alive; the other portals are broken
        // only after this one is removed.
        List<BreakablePortalEntity> others = new ArrayList<>();
        PortalExtension.forClusterPortals(this, p -> {
            if (p != this && p instanceof BreakablePortalEntity b) {
                others.add(b);
            }
        });
        if (blockPortalShape != null && !level().isClientSide()) {
            for (BlockPos pos : blockPortalShape.area) {
                // Only placeholder blocks are cleared; any other block in the area is left alone.
                if (level().getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
                    level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Removed before the others break, so that their walk back to this portal stops at the
        // check above.
        remove(RemovalReason.KILLED);
        for (BreakablePortalEntity other : others) {
            other.breakPortalNow();
        }
    }
}
