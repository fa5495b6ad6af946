package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

import velretix.imm_ptl.core.block_manipulation.BlockManipulationClient;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Client-side picking of blocks on straddling ship halves, and the outline drawn for a
 * far-half target seen through a portal.
 *
 * <p>One pick, nearest wins:
 *
 * <ul>
 *   <li>The level's own ships, clipped with main-level blocks ignored.
 *   <li>The far half of any ship projected into this level, clipped in the ship's own level
 *       along the ray unmapped through the portal isometry, with the portal plane as half mask.
 * </ul>
 *
 * <p>A far-half target carries its {@link FarHalf} frame (ship + isometry + destination dim + portal)
 * so that its outline can be drawn mapped through that same isometry.
 */
public final class IPStraddlePick {

    /**
     * The portal projection {@link #farHalf} came from.
     */
    public record FarHalf(SubLevel ship, IPPortalIsometry isometry, ResourceKey<Level> destDim,
                          UUID portal) {
    }

    /** The resolved target, plus its far-half frame (null when the hit is on a ship of the picked level). */
    public record Hit(IPShipBlockInteraction.Target target, double distance, @Nullable FarHalf farHalf) {
    }

    /** Set when the current target is a far-half block; null otherwise. */
    @Nullable
    private static FarHalf farHalf;

    private IPStraddlePick() {
    }

    /** Clears the far-half frame of the previous pick. */
    public static void onPickStart() {
        farHalf = null;
    }

    /**
     * Whether the current target is a far-half block while a remote target is pointed at.
     */
    public static boolean isFarHalfTarget() {
        // Both conditions are needed: a frame left over from an earlier pick does not count unless
        // a remote target is still being pointed at.
        return farHalf != null && BlockManipulationClient.remotePointedDim != null;
    }

    /**
     * The nearest ship block along the ray, own ships and far halves, if it is closer than the
     * main-level hit (a miss or an air block counts as infinitely far). Records its far-half frame.
     */
    @Nullable
    public static IPShipBlockInteraction.Target refineRemoteTarget(
        Level level, Vec3 start, Vec3 end, BlockHitResult mainLevelHit, float tickDelta
    ) {
        if (!(level instanceof ClientLevel clientLevel)) {
            return null;
        }
        // A miss, or a hit whose block is now air, counts as infinitely far, so any ship hit then
        // wins.
        double mainDist = mainLevelHit.getType() != HitResult.Type.MISS
            && !clientLevel.getBlockState(mainLevelHit.getBlockPos()).isAir()
            ? start.distanceTo(mainLevelHit.getLocation())
            : Double.POSITIVE_INFINITY;
        Hit best = nearest(clientLevel, start, end, tickDelta, true);
        // The nearest ship hit must be strictly closer than the main-level hit. At equal distance
        // the main-level block wins and no far-half frame is recorded.
        if (best == null || best.distance() >= mainDist) {
            return null;
        }
        // The frame is only ever set here, in pickFarHalf and cleared in onPickStart. If nothing
        // is picked it keeps the value from before, so callers must call onPickStart at the start
        // of every pick.
        farHalf = best.farHalf();
        return best.target();
    }

    /**
     * The nearest far-half block along the ray if it is closer than {@code limit}; nothing while
     * there are no client straddle sessions. Records its far-half frame.
     */
    @Nullable
    public static IPShipBlockInteraction.Target pickFarHalf(
        Level level, Vec3 start, Vec3 end, double limit, float tickDelta
    ) {
        if (!(level instanceof ClientLevel clientLevel) || IPStraddleClientSessions.isEmpty()) {
            return null;
        }
        Hit best = nearest(clientLevel, start, end, tickDelta, false);
        if (best == null || best.distance() >= limit) {
            return null;
        }
        farHalf = best.farHalf();
        return best.target();
    }

    /**
     * The nearest hit along the ray over all far halves projected into this level;
     * {@code clipSubject} also includes the level's own ships in the comparison.
     */
    @Nullable
    public static Hit nearest(ClientLevel level, Vec3 start, Vec3 end, float tickDelta, boolean clipSubject) {
        Hit best = clipSubject ? clipOwnShips(level, start, end, tickDelta) : null;
        for (IPStraddleCut.Projection projection : IPStraddleCut.projectionsInto(level)) {
            Hit far = clipFarHalf(level, projection, start, end, tickDelta);
            // Strict less-than, so on a tie the earlier candidate is kept: own ships first, then
            // projections in the order projectionsInto returns them.
            if (far != null && (best == null || far.distance() < best.distance())) {
                best = far;
            }
        }
        return best;
    }

    /**
     * Clips only the ships of this level (main-level blocks ignored) at their render poses.
     */
    @Nullable
    private static Hit clipOwnShips(ClientLevel level, Vec3 start, Vec3 end, float tickDelta) {
        ClipContext ctx = new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
            Minecraft.getInstance().player);
        ((ClipContextExtension) ctx).sable$setIgnoreMainLevel(true);
        BlockHitResult hit = withRenderPoses(level, tickDelta, () -> level.clip(ctx));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        SubLevel ship = IPStraddleCut.shipAt(level, hit.getBlockPos());
        if (!(ship instanceof ClientSubLevel clientShip)) {
            return null;
        }
        // Distance to the render-pose image of the hit
        return new Hit(new IPShipBlockInteraction.Target(level.dimension(), hit), start.distanceTo(
            clientShip.renderPose(tickDelta).transformPosition(hit.getLocation())), null);
    }

    /**
     * Cast the far half of one projection's ship against the ray segment
     * {@code start -> end}, unmapped into the ship's own level, with the portal plane as half mask.
     */
    @Nullable
    private static Hit clipFarHalf(ClientLevel level, IPStraddleCut.Projection projection, Vec3 start, Vec3 end, float tickDelta) {
        SubLevel ship = projection.ship();
        if (!(ship instanceof ClientSubLevel clientShip) || !(ship.getLevel() instanceof ClientLevel shipLevel)) {
            return null;
        }
        // Cheap reject before any unmapping or clipping: the segment must cross the projection's
        // bounds widened by half a block, or start inside them. A ray starting inside the bounds
        // can miss the inflated box's clip, so containment is tested too.
        AABB near = projection.mappedBounds().inflate(0.5);
        if (!near.clip(start, end).isPresent() && !near.contains(start)) {
            return null; // the ray never gets near this ship's projection
        }
        IPPortalIsometry iso = projection.isometry();
        Vec3 localStart = iso.unmapPoint(start);
        Vec3 localEnd = iso.unmapPoint(end);
        // The portal plane in ship-local coordinates, used as the half mask of the cast below
        Pose3dc farPose = new Pose3d(clientShip.renderPose(tickDelta));
        // The plane comes from the ship's render pose mapped through the isometry, the same pose
        // basis the clip below uses, so the half mask and the hit test agree.
        double[] portalPlaneLocal = projection.localPlane(iso.mapPose(farPose));
        ClipContext ctx = new ClipContext(localStart, localEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
            Minecraft.getInstance().player);
        ((ClipContextExtension) ctx).sable$setIgnoreMainLevel(true);
        // Only this ship can be hit
        ((ClipContextExtension) ctx).sable$setSubLevelIgnoring(other -> other != ship);
        // Clip with the far-half plane active and every ship at its render pose
        BlockHitResult hit = IPStraddleInteraction.withFarHalfRay(ship, portalPlaneLocal,
            () -> withRenderPoses(shipLevel, tickDelta, () -> shipLevel.clip(ctx)));
        // The hit must land on this ship itself; any other block the clip returns is dropped, so a
        // far half never reports a block of another ship.
        if (hit.getType() != HitResult.Type.BLOCK || IPStraddleCut.shipAt(shipLevel, hit.getBlockPos()) != ship) {
            return null;
        }
        // Render-pose image in the ship's level, for distance against the other sides
        Vec3 shipHit = farPose.transformPosition(hit.getLocation());
        // Distance is measured between points both in the ship's level: the unmapped ray start and
        // the render-pose image of the hit. It stays comparable with the other sides, which
        // measure in the picked level, only as long as the isometry keeps distances.
        return new Hit(new IPShipBlockInteraction.Target(shipLevel.dimension(), hit), localStart.distanceTo(shipHit),
            new FarHalf(ship, iso, level.dimension(), projection.portal()));
    }

    /**
     * Run a raycast with every ship of the level posed at its client render pose.
     */
    private static <T> T withRenderPoses(ClientLevel level, float tickDelta, Supplier<T> raycast) {
        LevelPoseProviderExtension provider = (LevelPoseProviderExtension) level;
        // Every sub-level of this client level is cast to ClientSubLevel here, so this must only
        // wrap raycasts on client levels. The pose supplier is pushed, and the finally below
        // always pops it, even if the raycast throws, so the provider's stack stays balanced.
        provider.sable$pushPoseSupplier(subLevel -> ((ClientSubLevel) subLevel).renderPose(tickDelta));
        try {
            return raycast.get();
        } finally {
            provider.sable$popPoseSupplier();
        }
    }

    /**
     * Outline the far-half target while its destination dimension is rendered, with the
     * ship's render pose mapped through the portal isometry.
     */
    public static void renderOutline(@Nullable ClientLevel renderWorld, Camera camera) {
        // Read into a local once, so every check and the drawing below use the same frame.
        FarHalf far = farHalf;
        if (far == null || renderWorld == null || !renderWorld.dimension().equals(far.destDim())
            || BlockManipulationClient.remotePointedDim == null
            || !(BlockManipulationClient.remoteHitResult instanceof BlockHitResult hit)) {
            return;
        }
        // Not drawn while rendering through a mirror
        if (PortalRendering.isRendering() && PortalRendering.getRenderingPortal() instanceof Mirror) {
            return;
        }
        // A removed ship is skipped because its level and render pose can no longer back the
        // outline.
        if (far.ship().isRemoved() || !(far.ship() instanceof ClientSubLevel clientShip)) {
            return;
        }
        Level shipLevel = clientShip.getLevel();
        BlockPos pos = hit.getBlockPos();
        BlockState state = shipLevel.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        VoxelShape shape = state.getShape(shipLevel, pos, CollisionContext.of(camera.getEntity()));
        // Uses the no-argument render pose, unlike the pick, which uses the pose at tickDelta.
        Pose3dc pose = far.isometry().mapPose(clientShip.renderPose());
        Vec3 camPos = camera.getPosition();
        var translation = pose.position();
        var rotation = pose.rotationPoint();
        var scale = pose.scale();
        // Camera offset, the pose's orientation and scale, then the block position
        // relative to the pose's rotation point.
        PoseStack poseStack = new PoseStack();
        // PoseStack applies these in order to each vertex from the last call back: the block-local
        // edge is first shifted by the block position minus the rotation point, then scaled,
        // rotated, and finally moved relative to the camera. Reordering them moves the outline.
        poseStack.translate(
            translation.x() - camPos.x,
            translation.y() - camPos.y,
            translation.z() - camPos.z
        );
        poseStack.mulPose(new Quaternionf().set(pose.orientation()));
        poseStack.scale((float) scale.x(), (float) scale.y(), (float) scale.z());
        // Shape edges are relative to the block corner. Shifting by pos minus the rotation point
        // turns them into pose-relative coordinates, for example pos (10,64,3) with rotation point
        // (8.5,64,2.5) gives an offset of (1.5,0,0.5).
        poseStack.translate(
            pos.getX() - rotation.x(),
            pos.getY() - rotation.y(),
            pos.getZ() - rotation.z()
        );
        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());
        PoseStack.Pose last = poseStack.last();
        shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            // Edge direction normalized for the line normal. A zero-length edge would divide by
            // zero here.
            float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
            float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            // The vanilla block-outline look: semi-transparent black
            vertexConsumer.addVertex(last, (float) x1, (float) y1, (float) z1).setColor(0, 0, 0, 0.4F).setNormal(last, dx, dy, dz);
            vertexConsumer.addVertex(last, (float) x2, (float) y2, (float) z2).setColor(0, 0, 0, 0.4F).setNormal(last, dx, dy, dz);
        });
        // Flushes the lines at once, so the outline is drawn during this dimension's render pass.
        bufferSource.endBatch(RenderType.lines());
    }
}
