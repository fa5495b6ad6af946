// Stand-in for Minecraft's BlockEntity: the game is the host and is not rebuilt here; only the members this mod calls.
// Its level, position, block state and NeoForge's persistent data, and its saved form; no saving to disk, no network.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private CompoundTag persistentData = new CompoundTag();
    private boolean changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Marks the block entity to be saved with its chunk. */
    public void setChanged() {
        changed = true;
    }

    private BlockEntityType<?> type;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this(pos, state);
        this.type = type;
    }

    /** The kind given at construction; null for one made without. */
    public BlockEntityType<?> getType() {
        // Null is possible here only; every constructor in the game takes a type.
        return type;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /** Its saved form, as a chunk keeps it: its data, its kind when known here, and its position. */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (type != null) {
            tag.putString("id", type.name());
        }
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** NeoForge's part: the persistent data, when there is any. */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!persistentData.getAllKeys().isEmpty()) {
            tag.put("NeoForgeData", persistentData.copy());
        }
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound("NeoForgeData");
        }
    }
}
