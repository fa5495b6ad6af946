package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.BlockEntityRenderDispatcherExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/// Client-side rope cutting against straddle portal surfaces: which parts of a segment of a
/// ship-held rope keep drawing.
public final class IPStraddleRopes {
    /**
     * Checked once at class load; when false, Impl is never touched, so its reference to
     * RopeConnectorBlockEntity is never resolved without the mod present.
     */
    private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");

    private IPStraddleRopes() {}

    public static boolean isRopeHolder(BlockEntity blockEntity) {
        return SIMULATED_LOADED && Impl.isRopeConnector(blockEntity);
    }

    /// Draws a ship's block entities that render off-screen, at the ship's render pose, with the
    /// dispatcher's camera position set to the camera in the ship's plot frame for the duration.
    public static void drawProjectedGlobalBlockEntities(
        ClientSubLevel ship,
        SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        double cameraX, double cameraY, double cameraZ,
        float partialTick
    ) {
        var renderData = ship.getRenderData();

        if (renderData == null) return;

        var blockOffset = new Vector3d();
        ship.renderPose().rotationPoint().negate(blockOffset);

        var transformation = new Matrix4f();
        renderData.getTransformation(cameraX, cameraY, cameraZ, transformation);

        // camera position in the plot's frame, handed to the dispatcher during this pass
        var camera = new Vector3f();
        // Inverting the ship-to-camera transform and mapping the origin gives the camera's
        // position in plot coordinates.
        transformation.invert(new Matrix4f()).transformPosition(camera.zero());

        var dispatcherExtension = (BlockEntityRenderDispatcherExtension) renderer.getBlockEntityRenderDispatcher();
        // The block offset is subtracted so the camera position matches the frame renderSingleBE
        // draws in, which is shifted by the negated rotation point.
        dispatcherExtension.sable$setCameraPosition(new Vec3(
            camera.x - blockOffset.x, camera.y - blockOffset.y, camera.z - blockOffset.z));

        var matrixStack = new PoseStack();
        matrixStack.mulPose(transformation);

        var plotBounds = ship.getPlot().getBoundingBox();
        var world = ship.getLevel();

        try {
            // Chunk coordinates are block coordinates shifted right by 4, so both bounds are
            // inclusive and a plot within one chunk visits exactly one column.
            for (int chunkX = plotBounds.minX() >> 4; chunkX <= plotBounds.maxX() >> 4; chunkX++)
            for (int chunkZ = plotBounds.minZ() >> 4; chunkZ <= plotBounds.maxZ() >> 4; chunkZ++) {
                // Only fully loaded chunks are visited; a missing or partial chunk is skipped
                // instead of being loaded.
                if (world.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) instanceof LevelChunk chunk) {
                    for (var blockEntity : chunk.getBlockEntities().values()) {
                        BlockEntityRenderer<BlockEntity> blockEntityRenderer =
                            renderer.getBlockEntityRenderDispatcher().getRenderer(blockEntity);

                        if (blockEntityRenderer != null && blockEntityRenderer.shouldRenderOffScreen(blockEntity)) {
                            renderer.renderSingleBE(
                                blockEntity, matrixStack, partialTick,
                                -blockOffset.x, -blockOffset.y, -blockOffset.z
                            );
                        }
                    }
                }
            }
        } finally {
            dispatcherExtension.sable$setCameraPosition(null);
        }
    }

    /// Fractions of the segment `from`->`to` to draw, as `[start, end]` pairs: `null` when no straddle
    /// cut applies, empty when nothing is drawn. With a projection session only the span through the
    /// portal is kept; otherwise that span is cut out of the segment.
    public static @Nullable List<double[]> keptParts(BlockEntity owner, Vector3dc from, Vector3dc to) {
        if (IPStraddleClientSessions.isEmpty()) return null;
        if (!(Sable.HELPER.getContaining(owner) instanceof ClientSubLevel ship)) return null;
        // During the portal pass this ship draws no rope at all, so the empty list hides every
        // segment.
        if (IPStraddleRender.rejectsInPortalPass(ship)) return List.of();
        IPStraddleClientSessions.Session session;
        List<double[]> parts = new ArrayList<>(2);
        IPStraddleClientSessions.Session projected = IPStraddleRender.projectionSession(ship);
        if (projected != null) {
            // projected pass: keep only the span through the portal
            double[] chord = through(projected, from, to);
            return chord == null ? List.of() : List.of(chord);
        }
        var sessions = IPStraddleClientSessions.renderSessionsOf(ship);
        // No render session for this ship means no cut; null lets the caller draw the segment
        // whole.
        if (sessions.isEmpty()) return null;
        // Only the first render session cuts the rope; any further sessions are not considered
        // here.
        session = sessions.get(0);
        var through = through(session, from, to);
        if (through == null) return null;
        // main pass: keep what lies outside the span through the portal
        if (through[0] > 0) parts.add(new double[]{0, through[0]});
        if (through[1] < 1) parts.add(new double[]{through[1], 1});
        return parts;
    }

    /// A cut segment: the kept `parts`, and a `clamp` when the single kept span ends at the surface
    /// plane crossing, else `null`.
    public record SegmentCut(List<double[]> parts, @Nullable Clamp clamp) {}

    /// The surface normal and the segment fraction at which the segment crosses that surface.
    public record Clamp(Vec3 normal, double at) {}

    /// [#keptParts], plus the plane crossing the kept span ends at where there is one.
    @Nullable
    public static SegmentCut segmentCut(BlockEntity owner, Vector3dc from, Vector3dc to) {
        var parts = keptParts(owner, from, to);
        if (parts == null) return null;
        if (parts.isEmpty()) return new SegmentCut(parts, null);
        // A clamp needs exactly one kept span; two parts mean the segment passes fully through and
        // both ends stay visible.
        if (parts.size() != 1) return new SegmentCut(parts, null);
        if (!(Sable.HELPER.getContaining(owner) instanceof ClientSubLevel ship)) return new SegmentCut(parts, null);
        var plane = IPStraddleRender.planeFor(ship);
        if (plane == null) return new SegmentCut(parts, null);
        // map both ends into the frame of the keep plane before testing which side they are on
        Vec3 plotFrom = new Vec3(from.x(), from.y(), from.z());
        Vec3 plotTo = new Vec3(to.x(), to.y(), to.z());
        var view = IPStraddleRender.projectionIsometry(ship);
        // In a projected pass the plane lies in the view frame, so both ends are mapped before the
        // side test.
        if (view != null) {
            plotFrom = view.mapPoint(plotFrom);
            plotTo = view.mapPoint(plotTo);
        }
        double d0 = plane.distance(plotFrom);
        double d1 = plane.distance(plotTo);
        // A distance of exactly zero counts as the non-negative side.
        boolean crosses = (d0 < 0) != (d1 < 0);
        var part = parts.get(0);
        // the clamp applies only when the kept span runs from one end of the segment to the plane crossing
        double at = d0 / (d0 - d1);
        // Span ends are compared with a tolerance because they come from a separate clip
        // computation.
        boolean atSurface = (part[0] == 0 && Math.abs(part[1] - at) < 1e-6)
            || (part[1] == 1 && Math.abs(part[0] - at) < 1e-6);
        if (crosses && atSurface) {
            return new SegmentCut(parts, new Clamp(plane.normal(), at));
        }
        return new SegmentCut(parts, null);
    }

    /// Whether anything is drawn at the point `at`.
    public static boolean keepsKnot(BlockEntity owner, Vector3dc at) {
        // A zero-length segment; the knot is hidden only when a cut applies and keeps nothing.
        var parts = keptParts(owner, at, at);
        return parts == null || !parts.isEmpty();
    }

    /// The `[enter, exit]` fractions of `from`->`to` inside the session portal's volume, or `null` if none.
    private static double @Nullable [] through(IPStraddleClientSessions.Session session, Vector3dc from, Vector3dc to) {
        var relFrom = new Vec3(from.x(), from.y(), from.z()).subtract(session.origin());
        var dir = new Vec3(to.x() - from.x(), to.y() - from.y(), to.z() - from.z());
        // The interval starts as the whole segment and each clip only narrows it.
        var interval = new double[]{0, 1};
        // keep only the span in front of the surface (non-negative along the normal) and inside the rectangle
        if (!clip(interval, relFrom.dot(session.normal()), dir.dot(session.normal()), 0, Double.POSITIVE_INFINITY)
            || !clip(interval, relFrom.dot(session.axisW()), dir.dot(session.axisW()), -session.halfW(), session.halfW())
            || !clip(interval, relFrom.dot(session.axisH()), dir.dot(session.axisH()), -session.halfH(), session.halfH())) {
            return null;
        }
        return interval;
    }

    /**
     * Slab clip of the interval against lo <= p + t*d <= hi. Returns false once the interval is
     * empty or reduced to a single point.
     */
    private static boolean clip(double[] interval, double p, double d, double lo, double hi) {
        // A segment parallel to the slab is kept whole if its start lies in the slab and dropped
        // otherwise; this branch does not narrow the interval.
        if (Math.abs(d) < 1e-12) return p >= lo && p <= hi && interval[0] <= interval[1];
        double t0 = (lo - p) / d;
        double t1 = (hi - p) / d;
        // Swapped so that t0 is the entry and t1 the exit when d is negative.
        if (t0 > t1) {
            double swap = t0;
            t0 = t1;
            t1 = swap;
        }
        interval[0] = Math.max(interval[0], t0);
        interval[1] = Math.min(interval[1], t1);
        return interval[0] < interval[1];
    }

    /// Simulated-only facts, loaded only after the `simulated` guard above passes.
    private static final class Impl {
        static boolean isRopeConnector(BlockEntity blockEntity) {
            return blockEntity instanceof RopeConnectorBlockEntity;
        }
    }

}
