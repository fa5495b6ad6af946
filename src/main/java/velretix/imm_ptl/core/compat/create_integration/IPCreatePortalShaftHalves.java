/*
 * Finds placeholder cells of axis-aligned, unscaled portals that sit against a Create shaft end,
 * and records an open half-shaft for each, both at the near cell and, through the portal, at the
 * matching far cell. Where a real shaft also meets the far side, it records an angle shift in
 * place of the far half, and hands all shifts to IPCreatePortalShaftPhase.update. Searches run
 * every SCAN_TICKS client ticks and before any frame that follows a relevant block change. Results
 * go into one Halves effect per level, whose HalvesVisual rebuilds Flywheel rotating instances
 * when the published list changes. Levels without visualization support are drawn in onRenderStage
 * instead. Halves in a ship's frame need the ship's embedding or render pose and are skipped
 * without it.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.SuperBufferFactory;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;
import velretix.imm_ptl.core.compat.ship_portals.IPShipMount;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Draws open half-shafts in portal placeholder cells that face a shaft end, on both sides of the portal, and feeds the
 * phase shifts that line up shafts meeting through a portal.
 */
public final class IPCreatePortalShaftHalves {

    /**
     * onClientTick searches whenever the incremented counter is a multiple of this, e.g. on ticks
     * 10, 20 and 30.
     */
    private static final int SCAN_TICKS = 10;
    /**
     * Upper bound on the cells a portal's box may span in one frame; a larger box is skipped whole
     * rather than scanned in part, e.g. a 16 by 16 by 17 box (4352 cells).
     */
    private static final int MAX_CELLS = 4096;
    /** How far a cell's centre may sit off the portal plane for a cell in the world frame. */
    private static final double PLANE_EPSILON = 1.0e-3;

    /** Minimum alignment of the portal normal with the nearest axis. */
    private static final double SHIP_COS = 0.999;
    /** Plane slack for cells in a ship's frame. */
    private static final double SHIP_PLANE = 0.05;
    /**
     * Read once at class load; when false, no ship frame is scanned and no ship embedding or
     * render pose is looked up.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");

    /** How many game ticks pass between relighting the instances. */
    private static final int LIGHT_TICKS = 10;

    /**
     * One open half-shaft to draw.
     *
     * @param base   maps the shaft's block-local +Z axis to the mount face's outward normal.
     * @param axis   the rotation axis.
     * @param offset the starting rotation angle in degrees.
     * @param source the driven shaft end, whose speed sets ours.
     */
    record Half(
        BlockPos cell,
        Quaternionf base,
        Vector3f axis,
        float offset,
        KineticBlockEntity source,
        Direction sourceSide,
        IPCreatePortalShafts.@Nullable Frame ship,
        @Nullable VisualEmbedding embedding // the ship's visual embedding, when the half lies in a ship's frame
        ) {
        /**
         * Halves are found with a null embedding, and search fills it in through this copy on
         * every pass.
         */
        Half withEmbedding(VisualEmbedding mapped) {
            return new Half(cell, base, axis, offset, source, sourceSide, ship, mapped);
        }

        /**
         * Explicit accessor so the result carries the Nullable mark; rebuild falls back to the
         * visual's own context when it is null.
         */
        @Nullable
        public VisualEmbedding embedding() {
            return embedding;
        }
    }

    /** The half-shaft model without its face at the block centre. */
    private static final RendererReloadCache<PartialModel, Model> OPEN_HALF = new RendererReloadCache<>(partial -> new BakedModelBuilder(new WithoutCentreFace(partial.get())).build());
    /**
     * The same open model as a SuperByteBuffer for the direct-draw path, built for a Z-axis shaft
     * state because the model's axis is block-local +Z and each half's base turns it to its face.
     */
    private static final RendererReloadCache<PartialModel, SuperByteBuffer> OPEN_HALF_BUFFER = new RendererReloadCache<>(
        partial -> SuperBufferFactory.getInstance()
            .createForBlock(new WithoutCentreFace(partial.get()), KineticBlockEntityRenderer.shaft(Direction.Axis.Z))
    );

    /**
     * Entries for levels that are no longer loaded are dropped by the next search, since each effect holds its level.
     */
    private static final Map<ClientLevel, Halves> EFFECTS = new WeakHashMap<>();

    /**
     * Only its remainder modulo SCAN_TICKS is used.
     */
    private static int tick;
    /**
     * Cleared at the start of a search, before scanning, so a block change that arrives during the
     * scan sets it again and causes another search before the next frame.
     */
    private static boolean changed;

    private IPCreatePortalShaftHalves() {
    }

    /** A block entity or placeholder appeared or went away - search again before the next frame. */
    public static void onBlockChanged(BlockState oldState, BlockState newState) {
        // Any state with a block entity counts, not only kinetic ones, so the test stays cheap and
        // errs toward searching.
        if (oldState.hasBlockEntity() || newState.hasBlockEntity() || oldState.getBlock() == PortalPlaceholderBlock.instance || newState.getBlock() == PortalPlaceholderBlock.instance) {
            changed = true;
        }
    }

    /**
     * This periodic search does not depend on onBlockChanged, so portal entities that appear or
     * move are picked up within SCAN_TICKS ticks.
     */
    public static void onClientTick(IPGlobal.PostClientTickEvent event) {
        if (++tick % SCAN_TICKS != 0) {
            return;
        }
        search();
    }

    /**
     * Lets a block change take effect before the frame is drawn, without waiting for the next
     * periodic search.
     */
    public static void onPreGameRender(IPGlobal.PreGameRenderEvent event) {
        if (changed) {
            search();
        }
    }

    private static void search() {
        if (!ClientWorldLoader.getIsInitialized()) {
            // Before the loader is ready, every effect is dropped. changed is left as it was, so a
            // pending change still triggers a search before a later frame.
            EFFECTS.clear();
            return;
        }
        changed = false;
        // Indexed by dimension so that scan can resolve each portal's destination to its loaded
        // client level.
        Map<ResourceKey<Level>, ClientLevel> worlds = new HashMap<>();
        for (ClientLevel world : ClientWorldLoader.getClientWorlds()) {
            worlds.put(world.dimension(), world);
        }
        // Effects of levels that are no longer in the loader's list are dropped here, without
        // waiting for the weak map.
        EFFECTS.keySet().retainAll(worlds.values());
        // Keyed by level identity; add creates each list on demand, so a level with no halves has
        // no entry.
        Map<ClientLevel, List<Half>> found = new IdentityHashMap<>();
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts = IPCreatePortalShaftPhase.newFound();
        for (ClientLevel world : worlds.values()) {
            for (Entity entity : world.entitiesForRendering()) {
                if (entity instanceof Portal portal) {
                    scan(world, portal, worlds, found, shifts);
                }
            }
        }
        // Shifts are handed over once, after every portal in every level is scanned, so a shift
        // found in one level can concern a shaft in another.
        IPCreatePortalShaftPhase.update(shifts);
        for (ClientLevel world : worlds.values()) {
            List<Half> halves = found.getOrDefault(world, List.of());
            Halves effect = EFFECTS.get(world);
            // A level gets a new effect only when it has halves. An existing effect is kept and
            // just receives an empty list, so its visual deletes its instances.
            if (effect == null) {
                if (halves.isEmpty()) {
                    continue;
                }
                effect = new Halves(world);
                EFFECTS.put(world, effect);
            }
            // Record equality compares every component, so the list is replaced only when a half
            // was added, removed or changed.
            if (!effect.all.equals(halves)) {
                effect.all = List.copyOf(halves);
            }
            // Called on every search, not only at creation, so the effect is queued again whenever
            // the level's manager instance is replaced.
            VisualizationManagerImpl manager = effect.attach();
            // Halves in a ship's frame are drawn only through the ship's embedding; without one they are dropped.
            List<Half> drawn = new ArrayList<>(halves.size());
            for (Half half : halves) {
                if (half.ship() == null) {
                    drawn.add(half);
                    continue;
                }
                VisualEmbedding embedding = manager != null && SABLE ? IPCreateShaftShipsClient.embeddingOf(manager, half.ship()) : null;
                if (embedding != null) {
                    drawn.add(half.withEmbedding(embedding));
                }
            }
            // The visual rebuilds whenever this reference changes. Keeping the old list when the
            // content is equal avoids deleting and recreating every instance on each search.
            if (!effect.halves.equals(drawn)) {
                effect.halves = List.copyOf(drawn);
            }
        }
    }

    /** Draws the halves directly when the level has no visualization support. */
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Draws once per frame, at the stage after block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Halves effect = level == null ? null : EFFECTS.get(level);
        // Levels that support visualization are left to HalvesVisual. This path reads all rather
        // than halves, because ship halves are placed here by the ship's render pose instead of an
        // embedding.
        if (effect == null || effect.all.isEmpty() || VisualizationManager.supportsVisualization(level)) {
            return;
        }
        // One shared buffer, re-posed for each half through center, rotate and uncenter before
        // renderInto.
        SuperByteBuffer model = OPEN_HALF_BUFFER.get(AllPartialModels.SHAFT_HALF);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The finally block makes endBlockEntity run even if drawing a half throws.
        MultiBufferSource source = IPIrisCompat.beginBlockEntity(buffers, KineticBlockEntityRenderer.shaft(Direction.Axis.Z));
        try {
            VertexConsumer consumer = source.getBuffer(RenderType.solid());
            // The top entry of a single PoseStack is overwritten per half instead of being pushed
            // and popped.
            PoseStack pose = new PoseStack();
            for (Half half : effect.all) {
                // A half in a ship's frame is skipped when the ship's pose is unavailable.
                Matrix4d place = new Matrix4d().translation(-camera.x, -camera.y, -camera.z);
                if (half.ship() != null) {
                    Matrix4d ship = SABLE ? IPCreateShaftShipsClient.renderPose(half.ship()) : null;
                    if (ship == null) {
                        continue;
                    }
                    place.mul(ship);
                }
                // The matrix is built in order: camera-relative, then ship to world for a ship
                // half, then to the cell's corner. A ship half's cell is therefore in ship-local
                // block coordinates, and any other half's cell is in world coordinates.
                place.translate(half.cell().getX(), half.cell().getY(), half.cell().getZ());
                // Kept in double precision until the camera is subtracted, so large coordinates
                // lose no precision before narrowing to float.
                Matrix4f drawing = new Matrix4f(place);
                pose.last().pose().set(drawing);
                // The normal matrix is derived from the same pose, so shading normals follow the
                // placement.
                pose.last().normal().set(new Matrix3f(drawing).normal());
                Direction face = half.sourceSide();
                KineticBlockEntity be = half.source();
                Level beLevel = be.getLevel();
                // A removed source, or one with no level, gives speed 0, so the half is drawn
                // still at its offset.
                float speed = be.isRemoved() || beLevel == null ? 0 : faceSpeed(be, face);
                // Render time is in ticks, and rpm times 360 degrees over 1200 ticks per minute is
                // 0.3 degrees per tick. At 32 rpm, time 100 and offset 0 this gives 960, and 960 %
                // 360 = 240 degrees.
                float degrees = speed == 0 ? half.offset() : (AnimationTickHolder.getRenderTime(beLevel) * speed * 3 / 10 + half.offset()) % 360;
                ((SuperByteBuffer) ((SuperByteBuffer) ((SuperByteBuffer) model.center())
                    .rotate(new Quaternionf().rotationAxis((float) Math.toRadians(degrees), half.axis())))
                    .rotate(half.base()))
                    .uncenter();
                model.light(LevelRenderer.getLightColor(level, half.cell()));
                model.renderInto(pose, consumer);
            }
        } finally {
            IPIrisCompat.endBlockEntity();
        }
        // Flushes the solid batch so the halves appear at this stage.
        buffers.endBatch(RenderType.solid());
    }

    /** Scans the portal's cells in the world frame and, for a mounted portal, in its carrier ship's frame. */
    private static void scan(
        ClientLevel world,
        Portal portal,
        Map<ResourceKey<Level>, ClientLevel> worlds,
        Map<ClientLevel, List<Half>> found,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts
    ) {
        // Removed and non-teleportable portals are skipped, and so is any portal whose scale is
        // more than 1e-6 away from 1.
        if (portal.isRemoved() || !portal.isTeleportable() || Math.abs(portal.getScale() - 1) > 1.0e-6) {
            return;
        }
        IPShipMount mount = IPShipPortals.clusterMountOf(portal);
        AABB box = portal.getBoundingBox();
        // Deflating stops a box face that lies exactly on a block boundary from pulling in the
        // next row through BlockPos.containing; e.g. maxX 10.0 gives cell 10, while 9.999 gives
        // cell 9.
        scanFrame(world, portal, null, box.deflate(PLANE_EPSILON), mount, worlds, found, shifts);
        if (SABLE && mount != null) {
            // Only the mount's carrier ship is scanned, with its bounds grown by half a block and
            // converted into the ship's local frame.
            for (IPCreatePortalShafts.Frame ship : IPCreateShaftShips.shipsTouching(world, box.inflate(1))) {
                if (ship.ship().equals(mount.carrier())) {
                    scanFrame(world, portal, ship, IPCreatePortalShafts.toLocalBounds(ship, box.inflate(0.5)), mount, worlds, found, shifts);
                }
            }
        }
    }

    private static void scanFrame(
        ClientLevel world,
        Portal portal,
        IPCreatePortalShafts.@Nullable Frame frame,
        AABB cells,
        @Nullable IPShipMount mount,
        Map<ResourceKey<Level>, ClientLevel> worlds,
        Map<ClientLevel, List<Half>> found,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts
    ) {
        Vec3 normal = frame == null ? portal.getNormal() : frame.toLocalDirection(portal.getNormal()).normalize();
        // The nearest axis must match the normal to a dot product of at least 0.999, a tilt of
        // about 2.6 degrees at most.
        Direction front = Direction.getNearest(normal.x, normal.y, normal.z);
        // Only portals aligned with a block axis.
        if (Vec3.atLowerCornerOf(front.getNormal()).dot(normal) < SHIP_COS) {
            return;
        }
        // Cells in a ship's frame get the wider SHIP_PLANE slack, because their centres are
        // compared after conversion to world coordinates.
        double planeSlack = frame == null ? PLANE_EPSILON : SHIP_PLANE;
        BlockPos min = BlockPos.containing(cells.minX, cells.minY, cells.minZ);
        BlockPos max = BlockPos.containing(cells.maxX, cells.maxY, cells.maxZ);
        // The long cast keeps the product from overflowing int; e.g. 17 by 16 by 16 cells gives
        // 4352, more than 4096, so the frame is skipped.
        if ((long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1) > MAX_CELLS) {
            return;
        }
        Direction behind = front.getOpposite();
        Direction.Axis axis = front.getAxis();
        // Always the positive direction of the axis, so NORTH and SOUTH both give +Z; this keeps
        // offsets and shifts on a common sign convention.
        Vector3f axisVector = Direction.get(Direction.AxisDirection.POSITIVE, axis).step();
        // For a ship frame, the frame rotation is applied to a vector first and the portal
        // rotation after, so toFarWorld maps frame-local directions to far-world ones.
        Quaternionf toFarWorld = portal.getRotationD().toMcQuaternion();
        if (frame != null) {
            toFarWorld.mul(frame.rotation());
        }
        // Null when the destination dimension isn't loaded; near halves are still recorded, but
        // nothing is found on the far side.
        ClientLevel farWorld = worlds.get(portal.getDestDim());
        for (BlockPos cell : BlockPos.betweenClosed(min, max)) {
            if (frame != null && !frame.holds(world, cell)) {
                continue;
            }
            Vec3 centre = Vec3.atCenterOf(cell);
            Vec3 worldCentre = frame == null ? centre : frame.toWorld(centre);
            // The cell must lie within the slack of the portal plane and be a placeholder facing
            // front.
            if (Math.abs(portal.getDistanceToPlane(worldCentre)) > planeSlack || !IPCreatePortalPipes.isPlaceholderFacing(world.getBlockState(cell), front)) {
                continue;
            }
            // The source must be the neighbour on the front side and must report a shaft pointing
            // back toward this placeholder cell.
            BlockPos endPos = cell.relative(front);
            KineticBlockEntity source = shaftEnd(world, endPos, behind);
            if (source == null) {
                continue;
            }
            // Create's positional rotation offset plus the block entity's own angle offset, so the
            // drawn half starts at the angle the source is shown at.
            float offset = KineticBlockEntityVisual.rotationOffset(source.getBlockState(), axis, endPos) + source.getRotationAngleOffset(axis);
            // The base turns the model's +Z toward front, the side of the source.
            add(found, world, new Half(cell.immutable(), pointing(front), axisVector, offset, source, behind, frame, null));
            if (farWorld == null) {
                continue;
            }
            // A world-frame cell of a mounted portal leads into the carrier ship on the far side.
            Vec3 farCentre = portal.transformPoint(worldCentre);
            // For a mounted portal, a world-frame cell leads into the carrier ship on the far
            // side. The search stops at the first carrier frame that stub accepts.
            if (mount != null && frame == null) {
                // Without the ship mod, mounted world-frame cells get no far half and no shift.
                if (!SABLE) continue;
                for (IPCreatePortalShafts.Frame ship : IPCreateShaftShips.shipsTouching(farWorld, AABB.ofSize(farCentre, 2, 2, 2))) {
                    if (ship.ship().equals(mount.carrier()) && stub(farWorld, ship, farCentre, toFarWorld, behind, axisVector, offset, source, found, shifts)) {
                        break;
                    }
                }
            } else {
                // An unmounted portal, or a cell in a ship's frame, leads into the far world's own
                // frame.
                stub(farWorld, null, farCentre, toFarWorld, behind, axisVector, offset, source, found, shifts);
            }
        }
    }

    /** @return whether the far cell is a placeholder facing back through the portal. */
    private static boolean stub(
        ClientLevel farWorld,
        IPCreatePortalShafts.@Nullable Frame frame,
        Vec3 farCentre,
        Quaternionf toFarWorld,
        Direction behind,
        Vector3f axisVector,
        float offset,
        KineticBlockEntity source,
        Map<ClientLevel, List<Half>> found,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts
    ) {
        // farCentre is in far-world coordinates; for a ship it is first converted to ship-local
        // ones.
        Vec3 local = frame == null ? farCentre : frame.toLocal(farCentre);
        BlockPos farCell = BlockPos.containing(local);
        if (frame != null && !frame.holds(farWorld, farCell)) {
            return false;
        }
        // toLocal maps near-frame directions to the far cell's frame, with the inverse ship
        // rotation applied last for a ship. snap makes the face mapping exact despite float drift.
        Quaternionf toLocal = snap(frame == null ? new Quaternionf(toFarWorld) : new Quaternionf(frame.rotation()).conjugate().mul(toFarWorld));
        // behind runs from the source through the portal, so its image, farOut, is the direction
        // out of the far cell away from the portal.
        Vector3f outVector = toLocal.transform(new Vector3f(behind.getStepX(), behind.getStepY(), behind.getStepZ()));
        Direction farOut = Direction.getNearest(outVector.x, outVector.y, outVector.z);
        if (!IPCreatePortalPipes.isPlaceholderFacing(farWorld.getBlockState(farCell), farOut)) {
            return false;
        }
        // A far shaft counts only if it sits beyond the far cell and reports a shaft pointing back
        // at that cell.
        KineticBlockEntity farShaft = shaftEnd(farWorld, farCell.relative(farOut), farOut.getOpposite());
        if (farShaft != null) {
            // A real shaft meets the portal on the far side too: align the phases instead of drawing a half.
            phase(source, behind, axisVector, offset, toLocal, farShaft, farOut, shifts);
            return true;
        }
        // pointing(behind) turns +Z to behind, and toLocal turns behind to farOut, so the far
        // half's model +Z points along farOut.
        Quaternionf base = new Quaternionf(toLocal).mul(pointing(behind));
        Vector3f farAxis = toLocal.transform(new Vector3f(axisVector));
        // Rounding clears float noise, leaving a unit axis vector.
        farAxis.set(Math.round(farAxis.x), Math.round(farAxis.y), Math.round(farAxis.z));
        // The far half keeps the near source and side, so its speed is read from the near shaft
        // and it starts at the same offset.
        add(found, farWorld, new Half(farCell.immutable(), base, farAxis, offset, source, behind, frame, null));
        return true;
    }

    /**
     * Records the angle shift for whichever of the two shafts is driven through the portal, so it lines up with the
     * other one.
     */
    private static void phase(
        KineticBlockEntity source,
        Direction behind,
        Vector3f axisVector,
        float offset,
        Quaternionf toLocal,
        KineticBlockEntity farShaft,
        Direction farOut,
        Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts
    ) {
        // The positive direction of the far axis, the same convention as axisVector on the near
        // side.
        Vector3f farAxis = Direction.get(Direction.AxisDirection.POSITIVE, farOut.getAxis()).step();
        Vector3f mapped = toLocal.transform(new Vector3f(axisVector));
        // Whether the near positive axis lands on the far positive axis (1) or its reverse (-1);
        // e.g. if +Z maps to -X while the far axis is +X, the dot is -1 and angles flip sign.
        int sigma = mapped.dot(farAxis) >= 0 ? 1 : -1;
        // pointing(farOut) conjugated takes farOut to +Z, pointing(behind) takes +Z to behind, and
        // toLocal takes behind back to farOut. So turn fixes farOut, and psi reads its angle
        // around farAxis. For example, 90 degrees about +X has w = x = 0.707, so 2 * atan2(0.707,
        // 0.707) = 90.
        Quaternionf turn = new Quaternionf(toLocal).mul(pointing(behind)).mul(new Quaternionf(pointing(farOut)).conjugate());
        // Twist of the portal rotation around the far axis, in degrees.
        float psi = (float) Math.toDegrees(2 * Math.atan2(turn.x * farAxis.x + turn.y * farAxis.y + turn.z * farAxis.z, turn.w));
        Direction.Axis farAx = farOut.getAxis();
        // farRaw is Create's positional offset plus rawAngleOffset for the far shaft.
        float farRaw = KineticBlockEntityVisual.rotationOffset(farShaft.getBlockState(), farAx, farShaft.getBlockPos()) + IPCreatePortalShaftPhase.rawAngleOffset(farShaft, farAx);
        // The far shaft takes its speed from the placeholder beside it, so it is shifted to follow
        // the near angle; e.g. psi 90, sigma 1, offset 10 and farRaw 30 give 70. When neither
        // shaft is driven from its placeholder side, no shift is recorded.
        if (drivenThroughPortal(farShaft, farOut.getOpposite())) {
            put(shifts, farShaft, psi + sigma * offset - farRaw);
        } else if (drivenThroughPortal(source, behind)) {
            Direction.Axis nearAx = behind.getAxis();
            float nearRaw = KineticBlockEntityVisual.rotationOffset(source.getBlockState(), nearAx, source.getBlockPos()) + IPCreatePortalShaftPhase.rawAngleOffset(source, nearAx);
            float farAngle = farRaw + IPCreatePortalShaftPhase.extraOffset(farShaft);
            put(shifts, source, sigma * (farAngle - psi) - nearRaw);
        }
    }

    /** Stores the shift rounded to whole degrees in the range (-180, 180]. */
    private static void put(Map<IPCreatePortalShaftPhase.Key, IPCreatePortalShaftPhase.Shift> shifts, KineticBlockEntity root, float degrees) {
        // Nothing is stored when keyOf returns null, and a later put for the same key replaces an
        // earlier one.
        IPCreatePortalShaftPhase.Key key = IPCreatePortalShaftPhase.keyOf(root);
        if (key != null) {
            // E.g. 190.4 rounds to 190, and 190 is above 180, so it is stored as -170. -180
            // becomes 180 through floorMod and is kept as 180.
            int whole = Math.floorMod(Math.round(degrees), 360);
            // The block entity is held weakly, so a stored shift does not by itself keep it
            // reachable.
            shifts.put(key, new IPCreatePortalShaftPhase.Shift(whole > 180 ? whole - 360 : whole, new WeakReference<>(root)));
        }
    }

    /** Whether the block entity's speed source is its neighbour on the given side. */
    private static boolean drivenThroughPortal(KineticBlockEntity be, Direction side) {
        // source holds the position of the speed source and is null when there is none.
        return be.source != null && be.source.equals(be.getBlockPos().relative(side));
    }

    /** Rounds the rotation to the nearest one that maps axes onto axes exactly. */
    static Quaternionf snap(Quaternionf rotation) {
        // Each matrix element is rounded to the nearest integer, e.g. 0.9999 becomes 1 and 1.0e-7
        // becomes 0, and the result is read back as a quaternion.
        Matrix3f matrix = new Matrix3f().rotation(rotation);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                matrix.set(column, row, Math.round(matrix.get(column, row)));
            }
        }
        return new Quaternionf().setFromNormalized(matrix);
    }

    private static void add(Map<ClientLevel, List<Half>> found, ClientLevel world, Half half) {
        found.computeIfAbsent(world, w -> new ArrayList<>()).add(half);
    }

    /**
     * The shortest rotation taking +Z to the side. It is the identity for SOUTH, and 180 degrees
     * about an axis JOML chooses for NORTH.
     */
    private static Quaternionf pointing(Direction side) {
        return new Quaternionf().rotateTo(0, 0, 1, side.getStepX(), side.getStepY(), side.getStepZ());
    }

    /** The block entity's speed as seen at the given face. */
    private static float faceSpeed(KineticBlockEntity be, Direction face) {
        // The speed times the axis modifier the invoker returns for that face; zero returns early
        // without calling it.
        float speed = be.getSpeed();
        return speed == 0 ? 0 : speed * IPRotationPropagatorInvoker.ip$getAxisModifier(be, face);
    }

    /**
     * Returns the kinetic block entity at pos only if its block is IRotate and reports a shaft
     * toward side; otherwise it returns null.
     */
    private static @Nullable KineticBlockEntity shaftEnd(ClientLevel world, BlockPos pos, Direction side) {
        BlockEntity be = world.getBlockEntity(pos);
        if (!(be instanceof KineticBlockEntity kinetic)) {
            return null;
        }
        BlockState state = kinetic.getBlockState();
        return state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(world, pos, state, side) ? kinetic : null;
    }

    /** Removes the quads lying in the block's centre plane (z = 0.5), leaving the half-shaft open there. */
    private static final class WithoutCentreFace extends BakedModelWrapper<BakedModel> {

        WithoutCentreFace(BakedModel model) {
            super(model);
        }

        /**
         * Both getQuads overloads are filtered, so whichever one the model builder calls gets the
         * same open model.
         */
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return withoutCentreFace(super.getQuads(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType) {
            return withoutCentreFace(super.getQuads(state, side, random, data, renderType));
        }

        /**
         * Builds a new list and leaves the wrapped model's list as it was.
         */
        private static List<BakedQuad> withoutCentreFace(List<BakedQuad> quads) {
            List<BakedQuad> kept = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                if (!inCentrePlane(quad)) {
                    kept.add(quad);
                }
            }
            return kept;
        }

        /** Whether all four vertices have z = 0.5. */
        private static boolean inCentrePlane(BakedQuad quad) {
            // The int array packs four equal vertices; stride is the ints per vertex, and index 2
            // of each vertex is read as the z position's float bits.
            int[] vertices = quad.getVertices();
            int stride = vertices.length / 4;
            for (int i = 0; i < 4; i++) {
                // A tolerance of 1.0e-4 allows for float rounding in the baked positions.
                if (Math.abs(Float.intBitsToFloat(vertices[i * stride + 2]) - 0.5F) > 1.0e-4F) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The per-level effect holding the halves to draw. */
    private static final class Halves implements Effect {

        private final ClientLevel level;

        /** What the visual reads, swapped wholesale. */
        volatile List<Half> halves = List.of();
        /** Every half found, including those still lacking an embedding. */
        List<Half> all = List.of();
        /**
         * Starts empty, so the first attach that finds a manager always queues the effect.
         */
        private WeakReference<VisualizationManagerImpl> manager = new WeakReference<>(null);

        Halves(ClientLevel level) {
            this.level = level;
        }

        @Override
        public LevelAccessor level() {
            return level;
        }

        @Override
        public EffectVisual<?> visualize(VisualizationContext context, float partialTick) {
            // Each call creates a fresh visual that reads this effect's halves list.
            return new HalvesVisual(context, this);
        }

        /** Adds this effect to the level's visualization manager whenever that manager changes. */
        @Nullable VisualizationManagerImpl attach() {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel current = minecraft.level;
            // The manager is looked up with Minecraft's current level temporarily set to this
            // effect's level; the finally block restores it even if the lookup throws.
            minecraft.level = level;
            VisualizationManagerImpl now;
            try {
                now = VisualizationManagerImpl.get(level);
            } finally {
                minecraft.level = current;
            }
            // Queued only once per manager instance. The manager, possibly null, is returned so
            // search can look up ship embeddings.
            if (now != null && now != manager.get()) {
                manager = new WeakReference<>(now);
                now.effects().queueAdd(this);
            }
            return now;
        }
    }

    private static final class HalvesVisual implements EffectVisual<Halves>, SimpleDynamicVisual {

        private final VisualizationContext context;
        private final Halves effect;
        /**
         * Holds the exact list object last built from; instances and speeds are index-aligned with
         * it.
         */
        private List<Half> shown = List.of();
        private final List<RotatingInstance> instances = new ArrayList<>();
        private float[] speeds = new float[0];
        /**
         * The game time of the last full relight.
         */
        private long litAt;

        HalvesVisual(VisualizationContext context, Halves effect) {
            this.context = context;
            this.effect = effect;
        }

        @Override
        public void beginFrame(DynamicVisual.Context frame) {
            // The volatile field is read once per frame, so one consistent list is used
            // throughout.
            List<Half> now = effect.halves;
            // Compared by identity, relying on search publishing a new list only when content
            // changes.
            if (now != shown) {
                rebuild(now);
            }
            long time = effect.level.getGameTime();
            // The absolute difference also triggers a relight if game time moves backward.
            boolean relight = Math.abs(time - litAt) >= LIGHT_TICKS;
            if (relight) {
                litAt = time;
            }
            for (int i = 0; i < instances.size(); i++) {
                Half half = shown.get(i);
                RotatingInstance instance = instances.get(i);
                // The face speed in rpm is scaled by 6, the factor between rpm and degrees per
                // second; e.g. 16 rpm becomes 96.
                float speed = half.source().isRemoved() ? 0 : IPCreatePortalShaftHalves.faceSpeed(half.source(), half.sourceSide()) * 6;
                boolean dirty = false;
                if (speed != speeds[i]) {
                    speeds[i] = speed;
                    instance.setRotationalSpeed(speed);
                    dirty = true;
                }
                if (relight) {
                    instance.light(LevelRenderer.getLightColor(effect.level, half.cell()));
                    dirty = true;
                }
                if (dirty) {
                    // setChanged is called only when speed or light was written.
                    instance.setChanged();
                }
            }
        }

        private void rebuild(List<Half> now) {
            // Old instances are deleted before new ones are made, so instances always matches the
            // new list.
            deleteInstances();
            shown = now;
            // NaN never equals a speed, so the next frame sets every instance's speed.
            speeds = new float[now.size()];
            Arrays.fill(speeds, Float.NaN);
            if (now.isEmpty()) {
                return;
            }
            Model model = OPEN_HALF.get(AllPartialModels.SHAFT_HALF);
            // One instancer per context: the visual's own or a ship's embedding.
            Map<VisualizationContext, Instancer<RotatingInstance>> instancers = new IdentityHashMap<>();
            for (Half half : now) {
                // A half with an embedding gets its instance from the ship's context, so it moves
                // with the ship.
                VisualizationContext target = half.embedding() != null ? half.embedding() : context;
                Instancer<RotatingInstance> instancer = instancers.computeIfAbsent(target, key -> key.instancerProvider().instancer(AllInstanceTypes.ROTATING, model));
                // Positions are relative to the target context's render origin. For an embedded
                // half, the cell is in the ship's local coordinates.
                Vec3i origin = target.renderOrigin();
                RotatingInstance instance = instancer.createInstance();
                instance.rotation.set(half.base());
                instance.setRotationAxis(half.axis()).setRotationOffset(half.offset())
                    .setPosition(half.cell().getX() - origin.getX(), half.cell().getY() - origin.getY(), half.cell().getZ() - origin.getZ());
                instance.light(LevelRenderer.getLightColor(effect.level, half.cell()));
                instance.setChanged();
                instances.add(instance);
            }
            // Fresh instances are already lit, so the next relight comes LIGHT_TICKS later.
            litAt = effect.level.getGameTime();
        }

        /** Deletes every instance, ignoring failures. */
        private void deleteInstances() {
            for (RotatingInstance instance : instances) {
                try {
                    // A failing delete does not stop the remaining deletes, and the list is
                    // cleared regardless.
                    instance.delete();
                } catch (RuntimeException ignored) {
                }
            }
            instances.clear();
        }

        /**
         * Left empty; all per-frame work happens in beginFrame.
         */
        @Override
        public void update(float partialTick) {
        }

        @Override
        public void delete() {
            // Removes every instance this visual created.
            deleteInstances();
        }
    }
}
