package velretix.imm_ptl.core.compat.dh_integration;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * Client-side marker map for {@link IPDhPortalView}.
 * <p>
 * Keeps a 72x72 chunk bitmask around the camera of the chunks that vanilla already draws in a portal view,
 * and patches {@code shaders/terrain/gl/frag.frag} so DH discards its fragments over those chunks.
 */
public final class IPDhPortalDrawnChunks {
    private IPDhPortalDrawnChunks() {}
    
    /**
     * The side length of the cut mask in chunks.
     */
    public static final int GRID = 72;
    
    /**
     * The half length of {@link #GRID} in chunks. The chunk-grid has its centre at the camera.
     */
    private static final int HALF = GRID / 2;
    
    /**
     * Number of ints to store the {@link #GRID} squared bools.
     */
    public static final int MASK_WORDS = GRID * GRID / Integer.SIZE;
    
    /**
     * How many milliseconds a chunk has to be loaded before it counts as drawn by vanilla.
     */
    private static final long MESHING_GRACE_MS = 1500;
    
    public static final String ENABLED_UNIFORM = "iportal_DhCutDrawnChunks";
    public static final String CAMERA_UNIFORM = "iportal_DhCutCamera";
    public static final String MASK_UNIFORM = "iportal_DhDrawnChunks";
    
    private static final String TERRAIN_FRAG = "shaders/terrain/gl/frag.frag";
    
    /**
     * Per world, the time each client chunk was loaded.
     */
    private static final Map<Level, Long2LongOpenHashMap> LOAD_TIMES = new WeakHashMap<>();
    
    /**
     * Per world, the cached packed vertical band of each chunk, see {@link #computeBand}.
     */
    private static final Map<Level, Long2LongOpenHashMap> BANDS = new WeakHashMap<>();
    
    /**
     * Band value of a chunk that has no blocks or is not loaded.
     */
    private static final long NO_BLOCKS = Long.MIN_VALUE;
    
    /**
     * The bit mask is stored as int array.
     */
    private static final int[] MASK = new int[MASK_WORDS];
    
    /**
     * The camera position relative to the grid origin, uploaded as a uniform.
     */
    private static final float[] CAMERA = new float[2];
    
    /**
     * Cache key of the last rebuild: the frame index, world, camera and render distance it was
     * built for. A change to any of them triggers a rebuild in update().
     */
    private static int maskFrame = -1;
    private static Vec3 maskCamera = null;
    private static Level maskWorld = null;
    private static int maskRenderDistance = -1;
    
    public static void init() {
        // The load time and the band are recorded together under one lock, so bandOf finds a
        // cached band for every chunk loaded after init.
        ImmPtlClientChunkMap.clientChunkLoadSignal.connect(chunk -> {
            synchronized (LOAD_TIMES) {
                LOAD_TIMES
                    .computeIfAbsent(chunk.getLevel(), k -> new Long2LongOpenHashMap())
                    .put(chunk.getPos().toLong(), System.currentTimeMillis());
                BANDS
                    .computeIfAbsent(chunk.getLevel(), k -> new Long2LongOpenHashMap())
                    .put(chunk.getPos().toLong(), computeBand(chunk));
            }
        });
        ImmPtlClientChunkMap.clientChunkUnloadSignal.connect(chunk -> {
            // Both maps are guarded by the LOAD_TIMES monitor, including BANDS, so every access to
            // either map must hold that lock.
            synchronized (LOAD_TIMES) {
                Long2LongOpenHashMap times = LOAD_TIMES.get(chunk.getLevel());
                if (times != null) {
                    times.remove(chunk.getPos().toLong());
                }
                Long2LongOpenHashMap bands = BANDS.get(chunk.getLevel());
                if (bands != null) {
                    bands.remove(chunk.getPos().toLong());
                }
            }
        });
    }
    
    // Other parts can call to get the mask and camera position
    
    /**
     * @return true while the feature is enabled and a portal is being rendered.
     */
    public static boolean isActive() {
        return IPDhPortalView.ENABLED && PortalRendering.isRendering();
    }
    
    /**
     * @return the bitmask of drawn chunks
     */
    public static int[] mask() {
        update();
        return MASK;
    }
    
    /**
     * @return the camera's horizontal position relative to the grid origin.
     */
    public static float[] cameraInGrid() {
        update();
        return CAMERA;
    }
    
    /**
     * Rebuilds the mask only when the frame, world, camera position or render distance changed, so multiple
     * shader passes in one frame share the same mask.
     */
    private static void update() {
        Portal portal = PortalRendering.getRenderingPortal();
        ClientLevel world = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        Vec3 camera = CHelper.getCurrentCameraPos();
        int renderDistance = WorldRenderInfo.getRenderDistance();
        // Vec3.equals compares the exact coordinates, so any camera movement within the frame also
        // forces a rebuild.
        if (maskFrame == RenderStates.frameIndex && world == maskWorld && camera.equals(maskCamera) && renderDistance == maskRenderDistance) {
            return;
        }
        maskFrame = RenderStates.frameIndex;
        maskWorld = world;
        maskCamera = camera;
        maskRenderDistance = renderDistance;
        
        // The grid origin lies HALF chunks before the camera's chunk. For example, camera x = 100
        // is in chunk 6, so originX = -30 and CAMERA[0] = 100 + 480 = 580, inside the 0..1152
        // block span of the grid.
        int originX = SectionPos.blockToSectionCoord(camera.x) - HALF;
        int originZ = SectionPos.blockToSectionCoord(camera.z) - HALF;
        CAMERA[0] = (float) (camera.x - originX * 16.0);
        CAMERA[1] = (float) (camera.z - originZ * 16.0);
        
        // The mask is cleared before the null-world check, so a missing destination world leaves
        // nothing cut.
        Arrays.fill(MASK, 0);
        if (world == null) {
            return;
        }
        
        // The 3x3 window around the cut chunk is considered drawn by checking 9 chunks per cut chunk.
        final int side = GRID + 2;
        // The ready array is indexed with a one-chunk border, so cell (x, z) of the grid is
        // ready[(z + 1) * side + x + 1]. This lets allReady read all neighbours without bounds
        // checks.
        boolean[] ready = new boolean[side * side];
        long now = System.currentTimeMillis();
        ChunkSource chunks = world.getChunkSource();
        // Mark the chunks of the grid and a one-chunk border that have been loaded long enough
        synchronized (LOAD_TIMES) {
            Long2LongOpenHashMap times = LOAD_TIMES.get(world);
            for (int z = 0; z < side; z++) {
                for (int x = 0; x < side; x++) {
                    int chunkX = originX + x - 1;
                    int chunkZ = originZ + z - 1;
                    if (chunks.hasChunk(chunkX, chunkZ)) {
                        // A chunk with no recorded load time counts as loaded at time 0, so it is
                        // ready at once.
                        long loadedAt = times == null ? 0 : times.getOrDefault(ChunkPos.asLong(chunkX, chunkZ), 0L);
                        ready[z * side + x] = now - loadedAt >= MESHING_GRACE_MS;
                    }
                }
            }
        }
        
        double maxDistance = renderDistance * 16.0;
        double maxDistanceSq = maxDistance * maxDistance;
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                // The cut is only performed if all 9 chunks are ready
                if (!allReady(ready, side, x + 1, z + 1)) {
                    continue;
                }
                
                // dx and dz are the distances to the chunk's farther edge, which is the worst case
                // corner. The chunk is cut only if that corner lies inside the circle.
                double dx = Math.max(Math.abs(x * 16.0 - CAMERA[0]), Math.abs((x + 1) * 16.0 - CAMERA[0]));
                double dz = Math.max(Math.abs(z * 16.0 - CAMERA[1]), Math.abs((z + 1) * 16.0 - CAMERA[1]));
                if (dx * dx + dz * dz > maxDistanceSq) {
                    // Not fully inside the render distance circle, leave it to DH.
                    continue;
                }
                
                // Leave chunks whose blocks reach vertically beyond the render distance to DH.
                long band = bandOf(world, originX + x, originZ + z);
                if (!withinVerticalReach(band, camera.y, maxDistance)) {
                    continue;
                }
                
                // The bits are in row-major order. Bit b sits in word b / 32 at position b % 32,
                // the same layout the shader patch reads.
                int bit = z * GRID + x;
                MASK[bit >> 5] |= 1 << (bit & 31);
            }
        }
    }
    
    /**
     * @return the vertical band of a chunk, or {@link #NO_BLOCKS} if it is not loaded or has no blocks.
     */
    private static long bandOf(ClientLevel world, int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (LOAD_TIMES) {
            Long2LongOpenHashMap bands = BANDS.computeIfAbsent(world, k -> new Long2LongOpenHashMap());
            // Only loaded chunks are cached. An unloaded chunk returns NO_BLOCKS each time without
            // being stored, so it is computed again once it loads.
            if (bands.containsKey(key)) {
                return bands.get(key);
            }
            LevelChunk chunk = world.getChunkSource().getChunk(chunkX, chunkZ, false);
            long band = chunk == null ? NO_BLOCKS : computeBand(chunk);
            if (chunk != null) {
                bands.put(key, band);
            }
            return band;
        }
    }
    
    /**
     * Packed vertical band of a chunk: the bottom and top of its non-empty sections and its lowest
     * surface height, clamped into that range. {@link #NO_BLOCKS} if all sections are empty.
     */
    static long computeBand(LevelChunk chunk) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (!sections[i].hasOnlyAir()) {
                int y = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                min = Math.min(min, y);
                // max is the exclusive top of the highest non-empty section. With sections at -64
                // and 48, the band is -64..64.
                max = Math.max(max, y + 16);
            }
        }
        if (min == Integer.MAX_VALUE) {
            return NO_BLOCKS;
        }
        // Lowest surface height over the chunk's columns
        int minY = chunk.getMinBuildHeight();
        int groundMin = Integer.MAX_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // Heights below the build floor mark empty columns and are ignored.
                if (h >= minY) {
                    groundMin = Math.min(groundMin, h);
                }
            }
        }
        if (groundMin == Integer.MAX_VALUE) {
            groundMin = min;
        }
        // groundMin is clamped into [min, max], so withinVerticalReach never sees a surface
        // outside the band.
        groundMin = Math.max(min, Math.min(max, groundMin));
        // Each field keeps 16 bits and is sign-extended when unpacked, so values must fit in
        // -32768..32767. NO_BLOCKS has all three fields zero, so it cannot be confused with a real
        // band, because max > min.
        return (long) (min & 0xFFFF) << 32 | (long) (max & 0xFFFF) << 16 | (groundMin & 0xFFFF);
    }
    
    /**
     * True if the farthest vertical extent of the chunk's band from the camera is within the render distance,
     * minus a small margin. When the camera is at or above the lowest surface, the band counts from that
     * surface; otherwise from the bottom of the blocks.
     */
    private static boolean withinVerticalReach(long band, double cameraY, double maxDistance) {
        if (band == NO_BLOCKS) {
            return true; // nothing extends vertically
        }
        int min = (short) (int) (band >> 32);
        int max = (short) (int) (band >> 16);
        int groundMin = (short) (int) band;
        // When the camera is below the surface, the band is measured from the bottom of the blocks
        // instead.
        double bottom = cameraY >= groundMin ? groundMin : min;
        double reach = Math.max(Math.abs(cameraY - bottom), Math.abs(cameraY - max));
        // The 2-block margin keeps chunks near the vertical limit with DH.
        return reach < maxDistance - 2;
    }
    
    private static boolean allReady(boolean[] ready, int side, int x, int z) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (!ready[(z + dz) * side + (x + dx)]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    // Fragment shader patch for DH's terrain shader
    
    public static String patchTerrainFragment(String normalizedPath, String source) {
        // Paths that are not the DH terrain fragment shader pass through unchanged. A matching
        // file that lacks the expected symbols returns null instead.
        if (!normalizedPath.endsWith(TERRAIN_FRAG)) {
            return source;
        }
        int main = source.indexOf("void main");
        int brace = main < 0 ? -1 : source.indexOf('{', main);
        if (brace < 0 || !source.contains("in vec3 vertexWorldPos;") || !source.contains("flat in uint vNormalIndex;")) {
            // A frag without DH's known symbols; no patch.
            return null;
        }
        String cut = """
            
                if (%1$s)
                {
                    vec2 ip_inward = vNormalIndex == 2u ? vec2(0.0, 0.5) : vNormalIndex == 3u ? vec2(0.0, -0.5)
                        : vNormalIndex == 4u ? vec2(0.5, 0.0) : vNormalIndex == 5u ? vec2(-0.5, 0.0) : vec2(0.0);
                    ivec2 ip_cell = ivec2(floor((vertexWorldPos.xz + ip_inward + %2$s) / 16.0));
                    if (all(greaterThanEqual(ip_cell, ivec2(0))) && all(lessThan(ip_cell, ivec2(%4$d))))
                    {
                        int ip_bit = ip_cell.y * %4$d + ip_cell.x;
                        if (((%3$s[ip_bit >> 5] >> uint(ip_bit & 31)) & 1u) != 0u)
                        {
                            discard;
                        }
                    }
                }
            """.formatted(ENABLED_UNIFORM, CAMERA_UNIFORM, MASK_UNIFORM, GRID);
        // The uniforms are declared just before main, and the cut is inserted as the first
        // statements of main's body.
        return source.substring(0, main) + "uniform bool " + ENABLED_UNIFORM + ";\nuniform vec2 " + CAMERA_UNIFORM
            + ";\nuniform uint " + MASK_UNIFORM + "[" + MASK_WORDS + "];\n\n"
            + source.substring(main, brace + 1) + cut + source.substring(brace + 1);
    }
}
