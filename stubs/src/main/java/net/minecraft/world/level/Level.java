// Stand-in for Minecraft's Level: the game is the host and is not rebuilt here; only the members this mod calls.
// A level really holds chunks of block states and a list of entities; no lighting, physics or network.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    protected long gameTime;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new HashMap<>();
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The vanilla dimensions have their own effects; any other here has the overworld's (the default). */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        ResourceLocation id = dimension.location();
        boolean vanilla = dimension == OVERWORLD || dimension == NETHER || dimension == END;
        return new net.minecraft.world.level.dimension.DimensionType(vanilla ? id : OVERWORLD.location());
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    /** Null except on a server level. */
    public MinecraftServer getServer() {
        return null;
    }

    // ---- chunks and blocks ----------------------------------------------------------

    /** The chunk, loading (creating) it when {@code load} is set; null when it is not loaded and may not be. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        // Loading makes an empty chunk here; on a server the game generates the chunk or reads it
        // from disk.
        if (chunk == null && load) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return (LevelChunk) getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
    }

    public boolean isLoaded(BlockPos pos) {
        return chunks.containsKey(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // An unloaded chunk reads as air here and stays unloaded; the game's level loads the chunk
        // to read it.
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Sets the state; a changed block drops its block entity, an entity block makes its own, and on a server the
     * new state's onPlace runs.
     *
     * @return whether the state changed
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored here: no neighbour updates, client updates or lighting, which the game
        // drives from them.
        BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old.equals(state)) {
            return false;
        }
        pos = pos.immutable();
        var entity = blockEntities.get(pos);
        if (entity != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            entity = null;
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
            if (entity == null) {
                entity = block.newBlockEntity(pos, state);
            }
            if (entity == null) {
                blockEntities.remove(pos);
            } else {
                entity.setLevel(this);
                entity.setBlockState(state);
                blockEntities.put(pos, entity);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, false);
        }
        return true;
    }

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Replaces the block by air (no drops here); whether it changed. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Asks the capability's registered providers about the block at {@code pos}. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        // The delay is ignored here; the game runs the tick that many ticks later.
        blockTicks.schedule(pos, block);
    }

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    /** Every level here has the overworld's height (as LevelChunk): y -64 up to 320, 24 sections. */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getSectionsCount() {
        return 24;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    // ---- entities -------------------------------------------------------------------

    /** Adds the entity unless a listener of {@link EntityJoinLevelEvent} cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entity.isRemoved() || entities.containsKey(entity.getId())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by {@link Entity#setRemoved}: takes the entity out of the level. */
    public void removeEntityFromWorld(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromLevel();
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** The entities in the level, a copy in the order they were added. */
    protected List<Entity> entityList() {
        return new ArrayList<>(entities.values());
    }

    /**
     * As the game's entity sections: whether the entity's position lies in a 16-block section that the box touches,
     * grown by 2 blocks sideways and 4 downwards. Only such entities are looked at; an entity whose box reaches further
     * is not found.
     */
    private static boolean inSectionsNear(Entity entity, AABB box) {
        BlockPos pos = entity.blockPosition();
        return inSections(pos.getX(), box.minX - 2.0, box.maxX + 2.0) && inSections(pos.getY(), box.minY - 4.0, box.maxY)
            && inSections(pos.getZ(), box.minZ - 2.0, box.maxZ + 2.0);
    }

    private static boolean inSections(int block, double min, double max) {
        int section = SectionPos.blockToSectionCoord(block);
        return section >= SectionPos.blockToSectionCoord(min) && section <= SectionPos.blockToSectionCoord(max);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && inSectionsNear(entity, box) && entity.getBoundingBox().intersects(box)) {
                T t = type.cast(entity);
                if (predicate.test(t)) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Ticks one entity the way the game's level tick does: old position, tick count, tick. */
    public void tickNonPassenger(Entity entity) {
        if (entity.isRemoved() || entity.level() != this) {
            return;
        }
        entity.setOldPosAndRot();
        entity.tickCount++;
        // Passengers are not ticked here; the game's level ticks them after their vehicle.
        entity.tick();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }

    /** The player with this id in this level, or null. */
    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        for (Entity entity : entities.values()) {
            if (entity instanceof net.minecraft.world.entity.player.Player player && player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The entities but {@code except} whose boxes meet the box and that pass the predicate. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && inSectionsNear(entity, box) && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }
}
