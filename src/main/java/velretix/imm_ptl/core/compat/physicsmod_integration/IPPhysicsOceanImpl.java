/*
 * Keeps Physics Mod's ocean simulation fed with chunk columns and draws its meshes during NeoForge
 * render stages, ignoring portal passes. Every 20th cutout-stage event scans loaded chunks around
 * the player. The scan removes columns that drifted out of range, registers newly loaded ones and
 * pads real columns with all-air neighbours. If anything changed, a repair task is queued on the
 * ocean processor's thread; otherwise a watchdog checks for columns that have no meshes. Three
 * weak-keyed sets per ocean world record registered, synthetic and forced columns. The translucent
 * stage also caches the Iris ocean shader per dimension. Nothing runs until register adds the
 * listener.
 */
package velretix.imm_ptl.core.compat.physicsmod_integration;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import net.diebuddies.compat.Iris;
import net.diebuddies.minecraft.LevelRendererAccessor;
import net.diebuddies.physics.PhysicsMod;
import net.diebuddies.physics.PhysicsWorld;
import net.diebuddies.physics.StarterClient;
import net.diebuddies.physics.ocean.Index;
import net.diebuddies.physics.ocean.OceanChunk;
import net.diebuddies.physics.ocean.OceanProcessor;
import net.diebuddies.physics.ocean.OceanWorld;
import net.diebuddies.physics.ocean.thread.OceanChunkCreator;
import net.diebuddies.render.MainRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

public final class IPPhysicsOceanImpl {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Guards register so the listener is added at most once.
     */
    private static boolean registered = false;
    /**
     * Counts caught render errors; only the first and every 600th after it are logged.
     */
    private static int renderErrorCount = 0;
    /**
     * Counts cutout-stage events; a scan runs when the count before increment is a multiple of 20
     * (0, 20, 40, ...).
     */
    private static int scanTick = 0;

    /**
     * Per Physics-Mod-world registry tracking, so one world never inherits another
     * world's columns. Weak keys so dead worlds GC away.
     */
    private static final WeakHashMap<OceanWorld, LongOpenHashSet> registrations = new WeakHashMap<>();
    /**
     * Column keys whose ocean layer has already been queued into the processor. Entries are
     * removed around any column change, or cleared by the watchdog, so the next repair queues them
     * again.
     */
    private static final WeakHashMap<OceanWorld, LongOpenHashSet> forcedColumns = new WeakHashMap<>();
    /**
     * Subset of registered keys that are all-air placeholders rather than real chunk data.
     */
    private static final WeakHashMap<OceanWorld, LongOpenHashSet> syntheticColumns = new WeakHashMap<>();

    /**
     * Scan radius bounds, in chunks.
     */
    private static final int MIN_SCAN_RADIUS = 10;
    private static final int MAX_SCAN_RADIUS = 32;

    /**
     * Uses render distance plus 4, clamped to 10..32: distance 12 gives 16, 30 gives 32 and 4
     * gives 10. If reading the option throws, the value stays at 10.
     */
    private static int scanRadius(Minecraft mc) {
        int r = MIN_SCAN_RADIUS;
        try {
            r = mc.options.getEffectiveRenderDistance() + 4;
        } catch (Throwable ignored) {
        }
        return Math.max(MIN_SCAN_RADIUS, Math.min(MAX_SCAN_RADIUS, r));
    }

    /**
     * Last Iris ocean program seen outside portal rendering, per dimension.
     */
    private static final HashMap<ResourceKey<Level>, ShaderInstance> mainOceanShader = new HashMap<>();

    /** Set during a portal pass, consumed by the next real-pass event. */
    private static boolean portalPassSincePresent = false;

    private IPPhysicsOceanImpl() {
    }

    /**
     * Caches the current Iris ocean program for this dimension. After a portal pass an
     * already cached program is kept.
     */
    private static void keepOceanShaderForThisDimension(ClientLevel level) {
        try {
            if (!StarterClient.iris) {
                return;
            }
            ResourceKey<Level> dimension = level.dimension();
            ShaderInstance current = Iris.getOceanProgram();
            ShaderInstance cached = mainOceanShader.get(dimension);
            // The cache is replaced only when the program differs and either no portal pass
            // happened since the last real pass or nothing is cached yet. A null program is never
            // stored.
            if (current != cached && (!portalPassSincePresent || cached == null)) {
                if (current != null) {
                    mainOceanShader.put(dimension, current);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including when Iris is absent, so a portal pass affects only the
            // next real pass.
            portalPassSincePresent = false;
        }
    }

    static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The listener receives every stage; onStage acts only on the two block stages.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPPhysicsOceanImpl::onStage);

        LOGGER.debug("[IPPhysicsOcean] Physics Mod detected - ocean/wave integration active");
    }

    private static void onStage(RenderLevelStageEvent event) {
        try {
            // skip portal passes; the per-dimension shader cache needs to know one happened
            if (PortalRendering.isRendering()) {
                portalPassSincePresent = true;
                return;
            }

            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }

            LevelRenderer lr = mc.levelRenderer;
            // The accessor is the only way to reach MainRenderer; without it nothing is drawn.
            if (!(lr instanceof LevelRendererAccessor)) {
                return;
            }
            MainRenderer mainRenderer = ((LevelRendererAccessor) lr).getMainRenderer();

            // Clear Physics Mod's own Immersive Portals flag.
            StarterClient.immersivePortals = false;

            Vec3 camPos = event.getCamera().getPosition();
            Matrix4f modelView = event.getModelViewMatrix();
            Matrix4f projection = event.getProjectionMatrix();

            RenderLevelStageEvent.Stage stage = event.getStage();

            if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
                // A scan with changes triggers the repair, and a scan without changes runs the
                // watchdog instead. The two are never both run here, although the watchdog can
                // call the repair itself.
                if ((scanTick++ % 20) == 0) {
                    int changed = scanOceanChunks(level);
                    if (changed > 0) {
                        repairAndSchedule(level);
                    } else {
                        watchdog(level);
                    }
                }
                // Cutout meshes are drawn on every real pass, whether or not a scan ran.
                mainRenderer.renderAll(level, RenderType.cutout(), camPos.x, camPos.y, camPos.z, modelView, projection);
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                // The shader is cached before the liquid pass so it reflects the program of the
                // current real pass.
                keepOceanShaderForThisDimension(level);
                mainRenderer.renderLiquid(level, RenderType.translucent(), camPos.x, camPos.y, camPos.z, modelView, projection);
                mainRenderer.renderCloth(level, RenderType.translucent(), camPos.x, camPos.y, camPos.z, modelView, projection);
            }
        } catch (Throwable t) {
            if ((renderErrorCount++ % 600) == 0) {
                LOGGER.debug("[IPPhysicsOcean] render error: {}", String.valueOf(t));
            }
        }
    }

    /**
     * Any failure, including a level without physics state, yields null, and callers then skip
     * their work.
     */
    private static OceanWorld oceanWorldOf(ClientLevel level) {
        try {
            PhysicsWorld physicsWorld = PhysicsMod.getInstance(level).getPhysicsWorld();
            return physicsWorld.getOceanWorld();
        } catch (Throwable t) {
            return null; // world not physics-initialized
        }
    }

    private static LongOpenHashSet registeredFor(OceanWorld oceanWorld) {
        return registrations.computeIfAbsent(oceanWorld, w -> new LongOpenHashSet());
    }

    private static LongOpenHashSet forcedFor(OceanWorld oceanWorld) {
        return forcedColumns.computeIfAbsent(oceanWorld, w -> new LongOpenHashSet());
    }

    private static LongOpenHashSet syntheticFor(OceanWorld oceanWorld) {
        return syntheticColumns.computeIfAbsent(oceanWorld, w -> new LongOpenHashSet());
    }

    /**
     * Returns the number of columns released, registered or padded. Only the caller's
     * zero/non-zero check uses the count.
     */
    private static int scanOceanChunks(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return 0;
        }

        OceanWorld oceanWorld = oceanWorldOf(level);
        if (oceanWorld == null) {
            return 0;
        }

        LongOpenHashSet registered = registeredFor(oceanWorld);
        LongOpenHashSet forced = forcedFor(oceanWorld);
        LongOpenHashSet synthetic = syntheticFor(oceanWorld);

        // Distances below are measured per axis in chunks (a square, not a circle).
        int px = mc.player.chunkPosition().x;
        int pz = mc.player.chunkPosition().z;
        int radius = scanRadius(mc);

        // release columns that have drifted out of the scan radius
        int changed = 0;
        // With radius 16, keepRadius is 19: a column at offset 19 stays and one at 20 is released.
        // Columns between 17 and 19 are kept but never newly registered, so crossing the boundary
        // does not cause churn.
        int keepRadius = radius + 3; // hysteresis; the scan below re-adds at `radius`
        // Iterates over a snapshot because keys are removed inside the loop.
        for (long key : registered.toLongArray()) {
            int x = net.minecraft.world.level.ChunkPos.getX(key);
            int z = net.minecraft.world.level.ChunkPos.getZ(key);
            if (Math.abs(x - px) > keepRadius || Math.abs(z - pz) > keepRadius) {
                try {
                    oceanWorld.removeChunkColumn(x, z);
                } catch (Throwable ignored) {
                }
                registered.remove(key);
                synthetic.remove(key);
                // neighbouring forced columns have to be scheduled again
                invalidateAround(forced, x, z);
                changed++;
            }
        }

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int cx = px + dx;
                int cz = pz + dz;
                long key = net.minecraft.world.level.ChunkPos.asLong(cx, cz);

                // Only chunks the client has loaded are registered; gaps are handled by the
                // padding pass.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }

                if (registered.contains(key)) {
                    // a real chunk where we planted our own empty column: replace it
                    if (synthetic.contains(key)) {
                        try {
                            oceanWorld.removeChunkColumn(cx, cz);
                        } catch (Throwable ignored) {
                        }
                        registered.remove(key);
                        synthetic.remove(key);
                        // fall through and register the real chunk below
                    } else {
                        continue;
                    }
                }

                // Registration comes after the synthetic replacement above, so a real chunk always
                // overrides a placeholder.
                LevelChunk chunk = level.getChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }

                registerOceanChunk(oceanWorld, chunk, cx, cz);
                registered.add(key);
                // neighbouring forced columns have to be scheduled again
                invalidateAround(forced, cx, cz);
                changed++;
            }
        }

        // give every real column a full set of neighbours: where no chunk is loaded,
        // register a synthetic empty column
        for (long key : registered.toLongArray()) {
            // Only real columns are padded, so placeholders are one ring deep and never gain
            // neighbours of their own.
            if (synthetic.contains(key)) {
                continue;
            }
            int cx = net.minecraft.world.level.ChunkPos.getX(key);
            int cz = net.minecraft.world.level.ChunkPos.getZ(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    int ncx = cx + dx;
                    int ncz = cz + dz;
                    long nkey = net.minecraft.world.level.ChunkPos.asLong(ncx, ncz);
                    // Loaded but unregistered chunks are not covered by a placeholder, so a real
                    // chunk is never shadowed by an empty column.
                    if (registered.contains(nkey) || level.hasChunk(ncx, ncz)) {
                        continue;
                    }
                    registerEmptyColumn(oceanWorld, level, ncx, ncz);
                    registered.add(nkey);
                    synthetic.add(nkey);
                    // neighbouring forced columns have to be scheduled again
                    invalidateAround(forced, ncx, ncz);
                    changed++;
                }
            }
        }

        return changed;
    }

    /**
     * Removes the 3x3 block around the column from the forced latch, because a change can alter
     * neighbour completeness for each of those columns.
     */
    private static void invalidateAround(LongOpenHashSet forced, int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                forced.remove(net.minecraft.world.level.ChunkPos.asLong(x + dx, z + dz));
            }
        }
    }

    /**
     * Recovery for the state where the scan finds no changes (so the repair never runs)
     * while the ocean world has registered columns but no meshes.
     */
    private static void watchdog(ClientLevel level) {
        // The watchdog acts only when columns are registered, the ocean world reports no meshes
        // and at least one column was already forced.
        try {
            OceanWorld oceanWorld = oceanWorldOf(level);
            if (oceanWorld == null) {
                return;
            }
            LongOpenHashSet registered = registrations.get(oceanWorld);
            if (registered == null || registered.isEmpty()) {
                return;
            }
            if (!oceanWorld.getOceanMeshes().isEmpty()) {
                return;
            }
            // only once something was latched
            LongOpenHashSet forced = forcedFor(oceanWorld);
            if (forced.isEmpty()) {
                return;
            }

            // drop the latch so the next repairAndSchedule pass replans everything
            forced.clear();
            LOGGER.debug("[IPPhysicsOcean] watchdog: world=@{} had {} columns but 0 meshes - rebuilding surfaces",
                Integer.toHexString(System.identityHashCode(oceanWorld)), registered.size());
            repairAndSchedule(level);
        } catch (Throwable t) {
        }
    }

    private static void registerOceanChunk(OceanWorld oceanWorld, LevelChunk chunk, int cx, int cz) {
        LevelChunkSection[] sections = chunk.getSections();
        // Section index i maps to sectionY = i + minSectionY; with a minimum build height of -64,
        // minSectionY is -4 and index 0 is section -4.
        int minSectionY = chunk.getLevel().getMinBuildHeight() / 16;

        List<OceanChunkCreator> creators = new ArrayList<>();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            int sectionY = i + minSectionY;
            // All-air sections use the byte constructor. Other sections pass a copy of their
            // block-state container, so later world edits do not alter what the processor sees.
            if (section.hasOnlyAir()) {
                creators.add(new OceanChunkCreator((byte) 0, cx, sectionY, cz));
            } else {
                creators.add(new OceanChunkCreator(section.getStates().copy(), cx, sectionY, cz));
            }
        }

        // A chunk with no sections adds no column.
        if (!creators.isEmpty()) {
            oceanWorld.addChunkColumn(creators, cx, cz);
        }
    }

    /** Register an all-air column at this position. */
    private static void registerEmptyColumn(OceanWorld oceanWorld, ClientLevel level, int cx, int cz) {
        // The same section layout as registerOceanChunk, taken from the level because no chunk
        // exists here.
        int minSectionY = level.getMinBuildHeight() / 16;
        int sectionCount = level.getSectionsCount();

        List<OceanChunkCreator> creators = new ArrayList<>(sectionCount);
        for (int i = 0; i < sectionCount; i++) {
            creators.add(new OceanChunkCreator((byte) 0, cx, i + minSectionY, cz));
        }

        if (!creators.isEmpty()) {
            oceanWorld.addChunkColumn(creators, cx, cz);
        }
    }

    /**
     * Reads private Physics Mod fields by reflection. Each Field is looked up on first use and
     * then cached. A missing field throws, and callers catch it.
     */
    private static final class PhysicsModInternals {
        private static Field oceanWorldProcessorField;
        private static Field processorChunkColumnsField;

        static OceanProcessor oceanProcessorOf(OceanWorld oceanWorld) throws Exception {
            if (oceanWorldProcessorField == null) {
                Field field = OceanWorld.class.getDeclaredField("processor");
                field.setAccessible(true);
                oceanWorldProcessorField = field;
            }
            return (OceanProcessor) oceanWorldProcessorField.get(oceanWorld);
        }

        static LongSet processChunkColumnsOf(OceanProcessor processor) throws Exception {
            if (processorChunkColumnsField == null) {
                Field field = OceanProcessor.class.getDeclaredField("processChunkColumns");
                field.setAccessible(true);
                processorChunkColumnsField = field;
            }
            return (LongSet) processorChunkColumnsField.get(processor);
        }
    }

    /**
     * Looks up the processor by reflection and queues a task on it. The task sets the neighbour
     * count of each fully surrounded ocean chunk to 8 and schedules that chunk's column layer once
     * per forced latch.
     */
    private static void repairAndSchedule(ClientLevel level) {
        OceanWorld oceanWorld = oceanWorldOf(level);
        if (oceanWorld == null) {
            return;
        }

        OceanProcessor processor;
        try {
            processor = PhysicsModInternals.oceanProcessorOf(oceanWorld);
        } catch (Throwable t) {
            LOGGER.debug("[IPPhysicsOcean] cannot reach ocean processor: {}", String.valueOf(t));
            return;
        }
        if (processor == null) {
            return;
        }

        LongOpenHashSet forced = forcedFor(oceanWorld);

        // enqueue via queueEvent so the mutation happens on the processor's own thread
        processor.queueEvent(() -> {
            try {
                LongSet processColumns = PhysicsModInternals.processChunkColumnsOf(processor);

                // Iterates over a copy of the loaded chunk map while chunks are being updated in
                // the same loop.
                for (OceanChunk chunk : new ArrayList<>(processor.loadedChunks.values())) {
                    if (chunk == null) {
                        continue;
                    }
                    // count the loaded horizontal neighbours directly
                    int loadedNeighbours = 0;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if ((dx == 0) && (dz == 0)) {
                                continue;
                            }
                            if (processor.getChunk(chunk.x + dx, chunk.y, chunk.z + dz) != null) {
                                loadedNeighbours++;
                            }
                        }
                    }
                    // A chunk is handled only when all eight horizontal neighbours at the same y
                    // exist.
                    if (loadedNeighbours != 8) {
                        continue;
                    }

                    // keep the chunk's own neighbour count consistent
                    if (chunk.getLoadedNeighbourCount() != 8) {
                        chunk.setLoadedNeighbourCount(processor, (byte) 8);
                    }

                    // If the reflective set is null, only the neighbour counts are corrected.
                    if (processColumns != null) {
                        long key = net.minecraft.world.level.ChunkPos.asLong(chunk.x, chunk.z);
                        // Chunks at different heights share one column key, so the latch queues
                        // each column's ocean layer only once until invalidateAround or the
                        // watchdog clears it.
                        if (!forced.contains(key)) {
                            processColumns.add(Index.oceanLayerChunk(chunk.x, chunk.z));
                            forced.add(key);
                        }
                    }
                }

            } catch (Throwable t) {
                LOGGER.debug("[IPPhysicsOcean] scheduling repair failed: {}", String.valueOf(t));
            }
        });
    }

    /**
     * Drops all cached per-dimension ocean shaders; any later failure is swallowed.
     */
    public static void forgetCachedOceanShaders() {
        try {
            mainOceanShader.clear();
        } catch (Throwable ignored) {
        }
    }

}
