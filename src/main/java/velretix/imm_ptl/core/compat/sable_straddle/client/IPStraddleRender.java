package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * Client-side rendering of Sable ships that straddle a portal: the ship is clipped at the portal
 * plane, and the part that passed through is drawn as a projection mapped through the portal's
 * isometry (see {@link #forEachProjection}).
 */
public final class IPStraddleRender {

    /** vec4 uniform: keep-plane normal in ship render-pose-local space plus a camera-relative
     *  offset. A shader without it draws uncut (the uniform is null and the code below guards
     *  that). */
    public static final String CLIP_UNIFORM = "ipa_ShipClipEquation";

    /** Small bias applied to the keep-plane offset, see {@link #seamReach}. */
    private static final double SEAM = 0.01;

    /** The projection currently being drawn, or {@code null}. Set only around a
     *  {@link #forEachProjection} draw. */
    @Nullable
    private static Projection projection;

    /**
     * A plane and the side of it that is kept: {@code normal · (p - point) >= 0}.
     */
    public record KeepPlane(Vec3 point, Vec3 normal) {

        boolean keeps(Vec3 p) {
            return normal.dot(p.subtract(point)) >= 0;
        }

        /** Signed distance to the keep-plane: positive = kept side. */
        public double distance(Vec3 p) {
            return normal.dot(p.subtract(point));
        }
    }

    private record Projection(ClientSubLevel ship, Pose3dc pose, KeepPlane plane, IPPortalIsometry isometry, IPStraddleClientSessions.Session session) {
    }

    private IPStraddleRender() {
    }

    public static boolean isProjecting() {
        return projection != null;
    }

    /** The mapped pose of {@code ship}; non-null exactly while a {@link #forEachProjection} draw is
     *  running for {@code ship}. */
    @Nullable
    public static Pose3dc overridePose(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.pose() : null;
    }

    /** The isometry the in-progress draw renders {@code ship} through, or {@code null} outside a
     *  draw / for another ship. */
    @Nullable
    public static IPPortalIsometry projectionIsometry(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.isometry() : null;
    }

    /**
     * The bias added to the keep-plane offset: positive during the portal pass, negative
     * otherwise.
     */
    public static double seamReach() {
        // The sign flips so the main pass and the portal pass each reach 0.01 past the plane in
        // opposite directions, overlapping at the seam instead of leaving a gap.
        return PortalRendering.isRendering() ? SEAM : -SEAM;
    }

    /**
     * The session of the projection currently being drawn for {@code ship}, or {@code null}.
     */
    @Nullable
    public static IPStraddleClientSessions.Session projectionSession(ClientSubLevel ship) {
        Projection current = projection;
        return current != null && current.ship() == ship ? current.session() : null;
    }

    /** The ship's un-mapped render pose, also while it is being drawn as a projection. */
    public static Pose3dc realRenderPose(ClientSubLevel ship) {
        Projection current = projection;
        // During a projection the stored pose is already mapped, so it is unmapped to recover the
        // real pose; other ships use their render pose directly.
        return current != null && current.ship() == ship ? current.isometry().unmapPose(current.pose()) : ship.renderPose();
    }

    /**
     * The keep-plane for {@code ship}: during a projection draw the projection's plane (only for
     * the projected ship), otherwise the near side of the ship's first render session, or
     * {@code null} when none applies.
     */
    @Nullable
    public static KeepPlane planeFor(ClientSubLevel ship) {
        Projection current = projection;
        if (current != null) {
            // While projecting, only the projected ship is cut, by the destination plane; every
            // other ship returns null and is drawn uncut.
            return current.ship() == ship ? current.plane() : null;
        }
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessionsOf(ship);
        if (sessions.isEmpty()) {
            return null;
        }
        // Only the first render session is used, so a ship in several sessions is cut by one plane
        // only.
        IPStraddleClientSessions.Session session = sessions.get(0);
        // The session normal is negated so the kept side is the near side of the portal; the far
        // side is drawn only through forEachProjection with the destination plane.
        return new KeepPlane(session.origin(), session.normal().scale(-1.0));
    }

    /**
     * If a keep-plane applies to {@code ship}, set up the shader clip and return true; the caller
     * then draws and calls {@link #endShipDraw}.
     */
    public static boolean beginShipDraw(ClientSubLevel ship, ShaderInstance shader,
                                        double camX, double camY, double camZ) {
        KeepPlane plane = planeFor(ship);
        if (plane == null) {
            return false;
        }
        Uniform keepEquation = shader.getUniform(CLIP_UNIFORM);
        if (keepEquation == null) {
            return false;
        }
        // This is tested before the plane is transformed, so the uniform gets the clip-all
        // equation and never a near-coincident plane that would z-fight with the portal clip.
        if (facesPortalClipAway(plane)) {
            // The plane lies on the portal plane facing away from it: clip everything.
            keepEquation.set(0.0F, 0.0F, 0.0F, -1.0F);
            keepEquation.upload();
            GL11.glEnable(GL30.GL_CLIP_DISTANCE1);
            return true;
        }
        // The shader clips in ship-renderPose-local space: n_local = orientation^-1 · n, with the
        // offset taken relative to the camera to keep float precision.
        Vector3d n = ship.renderPose().orientation().transformInverse(
                new Vector3d(plane.normal().x, plane.normal().y, plane.normal().z));
        Vec3 rel = plane.point().subtract(camX, camY, camZ);
        // A plane n·p + w >= 0 kept at point q gives w = -n·q; with q relative to the camera, e.g.
        // n = (0,0,1) and q 3 blocks ahead in z, w = -3 before the seam bias.
        double w = -plane.normal().dot(rel) + seamReach();
        keepEquation.set((float) n.x, (float) n.y, (float) n.z, (float) w);
        keepEquation.upload();
        GL11.glEnable(GL30.GL_CLIP_DISTANCE1);
        return true;
    }

    /**
     * The keep-plane for Flywheel-drawn geometry of the ship embedded at {@code embeddingOrigin},
     * relative to {@code renderOrigin}, or null when no keep-plane applies.
     */
    @Nullable
    public static float[] flywheelPlane(ClientLevel level, Vec3i embeddingOrigin, Vec3i renderOrigin) {
        if (IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(new BlockPos(embeddingOrigin)));
        if (plot == null || !(plot.getSubLevel() instanceof ClientSubLevel ship)) {
            return null;
        }
        KeepPlane plane = planeFor(ship);
        if (plane == null) {
            return null;
        }
        if (facesPortalClipAway(plane)) {
            return new float[]{0.0F, 0.0F, 0.0F, -1.0F};
        }
        Vec3 n = plane.normal();
        Vec3 rel = plane.point().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        // Unlike beginShipDraw, the normal stays in world space here, and only the offset is made
        // relative to renderOrigin.
        double d = -n.dot(rel) + seamReach();
        return new float[]{(float) n.x, (float) n.y, (float) n.z, (float) d};
    }

    /** The far-side complement of {@link #flywheelPlane} for a session, relative to
     *  {@code renderOrigin}. */
    public static float[] flywheelFarHalfPlane(IPStraddleClientSessions.Session session, Vec3i renderOrigin) {
        // The clip-all test uses the destination plane, but the returned plane is built from the
        // source origin and normal, so it is not negated like planeFor's near side.
        if (facesPortalClipAway(new KeepPlane(session.destOrigin(), session.destNormal()))) {
            // The destination plane lies on the portal plane facing away from it: clip everything.
            return new float[]{0.0F, 0.0F, 0.0F, -1.0F};
        }
        // Keeping session.normal() unnegated keeps the far half, the complement of the near-side
        // plane from planeFor.
        Vec3 n = session.normal();
        Vec3 rel = session.origin().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        double w = -n.dot(rel) + seamReach();
        return new float[]{(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    /** The loaded ship a session refers to, or null. */
    @Nullable
    public static ClientSubLevel shipOf(IPStraddleClientSessions.Session session) {
        return findShip(session);
    }

    /**
     * True during the portal pass when the keep-plane lies on the active clipping plane and faces
     * the opposite way.
     */
    private static boolean facesPortalClipAway(KeepPlane plane) {
        if (!PortalRendering.isRendering()) {
            return false;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        // Near-opposite normals (dot below -0.999, roughly within 2.5 degrees) and a plane point
        // within 0.05 blocks of the clip plane count as lying on it facing away.
        return clip != null
                && clip.normal().dot(plane.normal()) < -0.999
                && Math.abs(clip.normal().dot(plane.point().subtract(clip.pos()))) < 0.05;
    }

    /** Disables the clip set up by {@link #beginShipDraw} and resets the uniform to keep
     *  everything. */
    public static void endShipDraw(ShaderInstance shader) {
        // The clip distance is disabled first and unconditionally, since beginShipDraw enabled it
        // whenever it returned true.
        GL11.glDisable(GL30.GL_CLIP_DISTANCE1);
        Uniform keepEquation = shader.getUniform(CLIP_UNIFORM);
        // The uniform is reset to (0,0,0,1), which keeps every vertex, so a later draw with the
        // same shader but no clip is not cut.
        if (keepEquation != null) {
            keepEquation.set(0.0F, 0.0F, 0.0F, 1.0F);
            keepEquation.upload();
        }
    }

    /**
     * Whether the centre of the block at {@code pos} lies on the kept side of the ship's
     * keep-plane (true when no plane applies).
     */
    public static boolean keepsBlockEntity(ClientSubLevel ship, BlockPos pos) {
        KeepPlane plane = planeFor(ship);
        return plane == null
                || plane.keeps(ship.renderPose().transformPosition(Vec3.atCenterOf(pos)));
    }

    /**
     * Whether an entity on a ship lies on the cut side of the ship's keep-plane.
     */
    public static boolean cutsShipEntity(Entity entity, float partialTick) {
        if (IPStraddleClientSessions.isEmpty()) {
            return false;
        }
        if (!(Sable.HELPER.getContaining(entity) instanceof ClientSubLevel ship)) {
            return false;
        }
        KeepPlane plane = planeFor(ship);
        if (plane == null) {
            return false;
        }
        if (facesPortalClipAway(plane)) {
            return true;
        }
        // Tested by the body centre.
        Vec3 center = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
        // The entity is cut when its body centre, half its bounding-box height above its position
        // and mapped through the render pose, lies on the cut side.
        return !plane.keeps(ship.renderPose().transformPosition(center));
    }

    /**
     * True when the ship's keep-plane lies on the active portal clipping plane facing away from it.
     */
    public static boolean rejectsInPortalPass(ClientSubLevel ship) {
        KeepPlane plane = planeFor(ship);
        return plane != null && facesPortalClipAway(plane);
    }

    /** How a block entity relates to a cutting plane, see {@link #blockEntityCut}. */
    public enum BlockEntityCut {
        /** Entirely on the kept side: draw as is. */
        WHOLE,
        /** Entirely on the cut side: don't draw. */
        SKIP,
        /** Straddles the plane: draw clipped. */
        CLIP
    }

    /**
     * Classifies a block entity against its ship's keep-plane: by its render box when that extends
     * well past the block, otherwise by its centre, clipping within 2 blocks of the plane.
     */
    public static BlockEntityCut blockEntityCut(BlockEntity blockEntity) {
        if (blockEntity.getLevel() == null) {
            return BlockEntityCut.WHOLE;
        }
        ClientSubLevel ship = cutShipAt(blockEntity.getLevel(), blockEntity.getBlockPos());
        KeepPlane plane = ship == null ? null : planeFor(ship);
        if (plane == null) {
            return BlockEntityCut.WHOLE;
        }
        if (facesPortalClipAway(plane)) {
            return BlockEntityCut.SKIP;
        }
        AABB box = largeRenderBox(blockEntity);
        if (box == null) {
            double centre = plane.distance(ship.renderPose().transformPosition(
                    Vec3.atCenterOf(blockEntity.getBlockPos())));
            // Without a large render box the centre decides: more than 2 blocks in front is WHOLE,
            // more than 2 behind is SKIP, and anything in between is clipped per vertex.
            return centre > 2.0 ? BlockEntityCut.WHOLE : centre < -2.0 ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
        }
        double[] range = distanceRange(ship.renderPose(), box, plane.point(), plane.normal());
        // All corners on the kept side gives WHOLE, all strictly behind gives SKIP, and a box
        // spanning the plane gives CLIP.
        return range[0] >= 0.0 ? BlockEntityCut.WHOLE : range[1] < 0.0 ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
    }

    /**
     * Classifies a block entity on {@code ship} against the active portal clipping plane; always
     * {@link BlockEntityCut#WHOLE} outside the portal pass.
     */
    public static BlockEntityCut portalPassCut(SubLevel ship, BlockEntity blockEntity) {
        if (!PortalRendering.isRendering() || !(ship instanceof ClientSubLevel clientShip)) {
            return BlockEntityCut.WHOLE;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        if (clip == null) {
            return BlockEntityCut.WHOLE;
        }
        AABB box = largeRenderBox(blockEntity);
        if (box == null) {
            // The portal pass has no CLIP result by centre: a small block entity is either drawn
            // whole or skipped.
            return keepsInPortalPass(ship, blockEntity.getBlockPos())
                    ? BlockEntityCut.WHOLE : BlockEntityCut.SKIP;
        }
        double[] range = distanceRange(clientShip.renderPose(), box, clip.pos(), clip.normal());
        return range[0] >= 0.0 ? BlockEntityCut.WHOLE : range[1] < 0.0
                ? BlockEntityCut.SKIP : BlockEntityCut.CLIP;
    }

    /** Render boxes larger than this on any axis are not tested by box. */
    private static final double MAX_RENDER_BOX = 512.0;
    /** How far a render box may reach past its block and still be tested by centre. */
    private static final double BLOCK_ENTITY_CLIP_REACH = 2.0;

    /** The minimum and maximum signed distance of the posed box corners to the plane. */
    private static double[] distanceRange(Pose3dc pose, AABB box, Vec3 origin, Vec3 normal) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // Bits 0, 1 and 2 of corner choose max over min on x, y and z, which covers all 8 corners.
        for (int corner = 0; corner < 8; ++corner) {
            Vec3 world = pose.transformPosition(new Vec3(
                    (corner & 1) == 0 ? box.minX : box.maxX,
                    (corner & 2) == 0 ? box.minY : box.maxY,
                    (corner & 4) == 0 ? box.minZ : box.maxZ));
            double distance = normal.dot(world.subtract(origin));
            min = Math.min(min, distance);
            max = Math.max(max, distance);
        }
        return new double[]{min, max};
    }

    private static boolean fitsMaxRenderBox(AABB box) {
        Vec3 size = box.getSize();
        // Boxes over 512 on any axis fall back to the centre test, so huge or infinite render
        // boxes never drive the classification.
        return size.x <= MAX_RENDER_BOX && size.y <= MAX_RENDER_BOX && size.z <= MAX_RENDER_BOX;
    }

    /**
     * The block entity's render box when it reaches more than {@link #BLOCK_ENTITY_CLIP_REACH}
     * past its block but is no larger than {@link #MAX_RENDER_BOX}; otherwise null.
     */
    @Nullable
    private static AABB largeRenderBox(BlockEntity blockEntity) {
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        if (renderer == null) {
            return null;
        }
        AABB box = renderer.getRenderBoundingBox(blockEntity);
        if (box == null || !fitsMaxRenderBox(box)) {
            return null;
        }
        BlockPos pos = blockEntity.getBlockPos();
        // A box that stays within 2 blocks of its own block counts as anchored, and the centre
        // test handles it.
        boolean anchored = box.minX >= pos.getX() - BLOCK_ENTITY_CLIP_REACH
                && box.minY >= pos.getY() - BLOCK_ENTITY_CLIP_REACH
                && box.minZ >= pos.getZ() - BLOCK_ENTITY_CLIP_REACH
                && box.maxX <= pos.getX() + 1 + BLOCK_ENTITY_CLIP_REACH
                && box.maxY <= pos.getY() + 1 + BLOCK_ENTITY_CLIP_REACH
                && box.maxZ <= pos.getZ() + 1 + BLOCK_ENTITY_CLIP_REACH;
        // Null means use the centre test, both for anchored boxes and for boxes too big or
        // missing.
        return anchored ? null : box;
    }

    /**
     * Wraps {@code source} so the block entity's geometry is clipped at its ship's keep-plane.
     */
    public static MultiBufferSource clippingSource(BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource source) {
        return clippingSource(blockEntity, poseStack, source, true, false);
    }

    /**
     * Wraps {@code source} so the block entity's geometry is clipped at its ship's keep-plane
     * ({@code atCut}) and, during the portal pass, at the portal clipping plane ({@code atPortal}).
     */
    public static MultiBufferSource clippingSource(BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource source, boolean atCut, boolean atPortal) {
        if (blockEntity.getLevel() == null) {
            return source;
        }
        BlockPos pos = blockEntity.getBlockPos();
        MultiBufferSource result = source;
        if (atCut) {
            ClientSubLevel ship = cutShipAt(blockEntity.getLevel(), pos);
            KeepPlane plane = ship == null ? null : planeFor(ship);
            if (plane != null) {
                Vector3f[] drawing = drawingPlane(ship, pos, poseStack,
                        plane.point().subtract(plane.normal().scale(seamReach())),
                        plane.normal());
                // Each plane wraps the source again, so with both planes geometry must pass both
                // clips.
                result = new IPPlaneClippingBufferSource(result, drawing[0], drawing[1]);
            }
        }
        if (atPortal && PortalRendering.isRendering()) {
            Plane clip = PortalRendering.getActiveClippingPlane();
            // The portal plane is applied only to a block entity that Sable reports as contained
            // in a client ship, since drawingPlane needs that ship's pose.
            if (clip != null && Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel contained) {
                Vector3f[] drawing = drawingPlane(contained, pos, poseStack, clip.pos(), clip.normal());
                result = new IPPlaneClippingBufferSource(result, drawing[0], drawing[1]);
            }
        }
        return result;
    }

    /**
     * The keep-plane and, during the portal pass, the portal clipping plane as drawing-space
     * {normal, anchor} pairs, for code that draws without a buffer source.
     */
    public static List<Vector3f[]> immediateClipPlanes(BlockEntity blockEntity, PoseStack poseStack) {
        List<Vector3f[]> planes = new ArrayList<>(2);
        if (blockEntity.getLevel() == null) {
            return planes;
        }
        BlockPos pos = blockEntity.getBlockPos();
        ClientSubLevel ship = cutShipAt(blockEntity.getLevel(), pos);
        KeepPlane plane = ship == null ? null : planeFor(ship);
        if (plane != null) {
            planes.add(drawingPlane(ship, pos, poseStack,
                    plane.point().subtract(plane.normal().scale(seamReach())),
                    plane.normal()));
        }
        if (PortalRendering.isRendering()) {
            Plane clip = PortalRendering.getActiveClippingPlane();
            if (clip != null && Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel contained) {
                planes.add(drawingPlane(contained, pos, poseStack, clip.pos(), clip.normal()));
            }
        }
        return planes;
    }

    /** Transforms a world plane into the block entity's drawing space; returns {normal, anchor}. */
    private static Vector3f[] drawingPlane(ClientSubLevel ship, BlockPos pos, PoseStack poseStack, Vec3 point, Vec3 normal) {
        Pose3dc pose = ship.renderPose();
        // The anchor is taken relative to the block origin because the pose stack draws the block
        // entity from its own block corner.
        Vector3d local = pose.transformPositionInverse(new Vector3d(point.x, point.y, point.z))
                .sub(pos.getX(), pos.getY(), pos.getZ());
        // The conjugate of the unit orientation is its inverse, and it brings the world normal
        // into ship-local space.
        Vector3d localNormal = new Quaterniond(pose.orientation()).conjugate()
                .transform(new Vector3d(normal.x, normal.y, normal.z));
        Matrix4f matrix = poseStack.last().pose();
        Vector3f anchor = matrix.transformPosition(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        Vector3f drawingNormal = matrix.transformDirection(new Vector3f(
                (float) localNormal.x, (float) localNormal.y, (float) localNormal.z)).normalize();
        return new Vector3f[]{drawingNormal, anchor};
    }

    /**
     * Whether a block entity should be drawn, judged by its centre against its ship's keep-plane
     * and, during the portal pass, against the portal clipping plane.
     */
    public static boolean keepsByCentre(BlockEntity blockEntity) {
        if (blockEntity.getLevel() == null) {
            return true;
        }
        ClientSubLevel ship = cutShipAt(blockEntity.getLevel(), blockEntity.getBlockPos());
        // Failing the keep-plane or lying face-away on the portal plane hides the block entity
        // before the portal-plane test runs.
        if (ship != null && (!keepsBlockEntity(ship, blockEntity.getBlockPos())
                || rejectsInPortalPass(ship))) {
            return false;
        }
        if (PortalRendering.isRendering()) {
            SubLevel contained = Sable.HELPER.getContaining(blockEntity);
            return contained == null || keepsInPortalPass(contained, blockEntity.getBlockPos());
        }
        return true;
    }

    /** Whether the centre of the block at {@code pos} on {@code ship} lies in front of the active
     *  portal clipping plane; true outside the portal pass. */
    public static boolean keepsInPortalPass(SubLevel ship, BlockPos pos) {
        if (!PortalRendering.isRendering() || !(ship instanceof ClientSubLevel clientShip)) {
            return true;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        if (clip == null) {
            return true;
        }
        Vec3 center = clientShip.renderPose().transformPosition(Vec3.atCenterOf(pos));
        return clip.normal().dot(center.subtract(clip.pos())) >= 0.0;
    }

    /** The ship of a render session whose plot contains {@code pos} in {@code level}, or null.
     *  During a projection draw, the projected ship. */
    @Nullable
    public static ClientSubLevel cutShipAt(Level level, BlockPos pos) {
        Projection current = projection;
        if (current != null) {
            // During a projection every position is attributed to the projected ship, without a
            // plot lookup.
            return current.ship();
        }
        if (IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessions()) {
            // Sessions for other dimensions are skipped because sub-level IDs are looked up only
            // in this level's container.
            if (!session.shipDim().equals(level.dimension())) {
                continue;
            }
            if (!(container.getSubLevel(session.ship()) instanceof ClientSubLevel ship)) {
                continue;
            }
            BoundingBox3ic box = ship.getPlot().getBoundingBox();
            if (box.contains(pos.getX(), pos.getY(), pos.getZ())) {
                return ship;
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface ProjectionDraw {
        void draw(ClientSubLevel ship);
    }

    /**
     * Invoke {@code draw} once per ship projected into the current client dimension by a render
     * session, with the projection set so {@link #overridePose} answers for that ship. Clears the
     * projection even if {@code draw} throws. Does nothing while already projecting.
     */
    public static void forEachProjection(ProjectionDraw draw) {
        // Nested calls return at once, so a draw that calls forEachProjection again cannot
        // overwrite the active projection.
        if (projection != null || IPStraddleClientSessions.isEmpty()) {
            return;
        }
        ClientLevel rendering = Minecraft.getInstance().level;
        if (rendering == null) {
            return;
        }
        List<IPStraddleClientSessions.Session> into = IPStraddleClientSessions.renderSessionsInto(
                rendering.dimension());
        if (into.isEmpty()) {
            return;
        }
        // Projections are built before any draw, so draw callbacks cannot affect the session list
        // while it is being iterated.
        List<Projection> projections = new ArrayList<>(into.size());
        for (IPStraddleClientSessions.Session session : into) {
            ClientSubLevel ship = findShip(session);
            if (ship == null) {
                continue;
            }
            // The pose is mapped once here, from the render pose at call time, and it stays fixed
            // for that ship's whole draw.
            Pose3d mapped = session.isometry().mapPose(ship.renderPose());
            projections.add(new Projection(ship, mapped,
                    new KeepPlane(session.destOrigin(), session.destNormal()),
                    session.isometry(), session));
        }
        for (Projection p : projections) {
            projection = p;
            try {
                draw.draw(p.ship());
            } finally {
                // Clearing in finally means an exception from draw never leaves later frames in
                // projecting mode.
                projection = null;
            }
        }
    }

    @Nullable
    private static ClientSubLevel findShip(IPStraddleClientSessions.Session session) {
        ClientLevel level = ClientWorldLoader.getOptionalWorld(session.shipDim());
        if (level == null) {
            return null;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        SubLevel ship = container.getSubLevel(session.ship());
        // A removed ship is treated as not loaded.
        return ship instanceof ClientSubLevel clientShip && !clientShip.isRemoved() ? clientShip : null;
    }
}
