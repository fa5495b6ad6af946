// Stand-in for Minecraft's client level: the game is the host and is not rebuilt here. A Level whose chunks come from
// its chunk source (ClientChunkCache) and whose entities are added and removed by the server's packets. With Sable
// loaded (as here), Sable's mixin gives it a stack of ship pose suppliers (LevelPoseProviderExtension).
package net.minecraft.client.multiplayer;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientLevel extends Level implements net.minecraft.world.level.BlockAndTintGetter, LevelPoseProviderExtension {
    private final LevelRenderer levelRenderer;
    private final ClientChunkCache chunkSource;
    private final Deque<Function<SubLevel, Pose3dc>> poseSuppliers = new ArrayDeque<>();

    public ClientLevel(ResourceKey<Level> dimension, int viewDistance, LevelRenderer levelRenderer) {
        super(dimension, true);
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean hasChunk(int x, int z) {
        return chunkSource.hasChunk(x, z);
    }

    /** In the game, the chunk's entities start ticking; nothing ticks client entities by chunk here. */
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {
    }

    /** In the game, the chunk's block entities, light and entity ticking stop; none of them is kept by chunk here. */
    public void unload(LevelChunk chunk) {
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) super.getChunk(x, z);
    }

    // ---- chunks and blocks: only what the chunk source holds -------------------------

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** A block in a chunk that is not loaded is not set (the game's empty chunk ignores it). */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return isLoaded(pos) && super.setBlock(pos, state, flags);
    }

    // ---- entities -------------------------------------------------------------------

    /** Adds an entity the server sent; one with the same id is replaced. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        addFreshEntity(entity);
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = getEntity(entityId);
        // Unlike the game, onClientRemoval is not called on the entity.
        if (entity != null) {
            entity.setRemoved(reason);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    /** Ticks the entities that ride nothing (riders are ticked by the game with their vehicle). */
    public void tickEntities() {
        for (Entity entity : entityList()) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickNonPassenger(entity);
            }
        }
    }

    /** Advances the level's time by one tick. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        // Only the game time moves here; the game also advances the day time when the daylight
        // cycle rule is on.
        gameTime++;
    }

    /** The ship's pose from the supplier pushed last, else its logical pose. */
    @Override
    public Pose3dc sable$getPose(SubLevel subLevel) {
        return poseSuppliers.isEmpty() ? subLevel.logicalPose() : poseSuppliers.peek().apply(subLevel);
    }

    @Override
    public void sable$pushPoseSupplier(Function<SubLevel, Pose3dc> supplier) {
        poseSuppliers.push(supplier);
    }

    @Override
    public void sable$popPoseSupplier() {
        poseSuppliers.pop();
    }

    /** The extra model data of the block there: none here. */
    public net.neoforged.neoforge.client.model.data.ModelData getModelData(BlockPos pos) {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }
}
