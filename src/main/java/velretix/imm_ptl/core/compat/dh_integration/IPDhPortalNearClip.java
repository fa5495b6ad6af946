package velretix.imm_ptl.core.compat.dh_integration;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Estimates how far from the camera the destination of the rendered portal is covered by chunks the client
 * has loaded.
 */
public final class IPDhPortalNearClip {
    private IPDhPortalNearClip() {}
    
    /**
     * The most chunks probed outward along each axis.
     */
    private static final int MAX_PROBE_CHUNKS = 96;
    
    /**
     * Diagonal of a chunk, used as safety margin to the covered radius.
     */
    private static final double CHUNK_DIAGONAL = 16.0 * Math.sqrt(2.0);
    
    /**
     * @return the distance from the camera that is considered drawn.
     * <p>
     * {@link Double#POSITIVE_INFINITY} outside portal rendering, otherwise 0 or more.
     */
    public static double coveredDistance() {
        if (!PortalRendering.isRendering()) {
            return Double.POSITIVE_INFINITY;
        }
        
        Portal portal = PortalRendering.getRenderingPortal();
        ClientLevel destWorld = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        if (destWorld == null) {
            return 0; // destination world not loaded
        }
        
        Vec3 dest = portal.getDestPos();
        int chunksOut = loadedChunksAlongAxes(destWorld.getChunkSource(), dest);
        
        // One chunk is subtracted and then a chunk diagonal, so the radius stays inside the probed
        // area. For 10 chunks, the radius is 144 - 22.6 = 121.4 blocks.
        double drawnRadius = (chunksOut - 1) * 16.0 - CHUNK_DIAGONAL;
        
        double portalRadius = portal.getDestAreaRadiusEstimation();
        
        // cameraToPortal is the distance to the portal's near edge, clamped at 0 when the camera
        // is inside the portal radius.
        double cameraToPortal = Math.max(0, PortalRendering.getRenderingCameraPos().distanceTo(dest) - portalRadius);
        
        return Math.max(0, cameraToPortal + drawnRadius - portalRadius);
    }
    
    /**
     * @return the fewest consecutive loaded chunks from the chunk of {@code pos} along the four axis directions.
     */
    private static int loadedChunksAlongAxes(ChunkSource chunks, Vec3 pos) {
        int cx = SectionPos.blockToSectionCoord(pos.x);
        int cz = SectionPos.blockToSectionCoord(pos.z);
        int probeChunks = MAX_PROBE_CHUNKS;
        // Each direction is probed only up to the shortest reach found so far, so the result is
        // the minimum over the four axes, at most MAX_PROBE_CHUNKS.
        for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int reach = 0;
            // The probe starts at the neighbour chunk; the chunk that contains pos is not checked.
            while (reach < probeChunks && chunks.hasChunk(cx + direction[0] * (reach + 1), cz + direction[1] * (reach + 1))) {
                reach++;
            }
            probeChunks = reach;
        }
        return probeChunks;
    }
}
