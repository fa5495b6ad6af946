package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * Client side of carriages crossing a portal: decides which copy of a carriage draws what, and
 * supplies the clip planes for Flywheel and the filter for the vanilla block entity path.
 */
public final class IPCreateCarriageCrossingClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Offset added to the clip plane while drawing a portal view.
    private static final double SEAM = 0.01;
    // Zero normal with w = -1: every point ends up on the rejected side.
    private static final float[] REJECT = {0f, 0f, 0f, -1f};
    // The carriage copy whose bogeys are being drawn on this thread.
    private static final ThreadLocal<CarriageContraptionEntity> BOGEY_COPY = new ThreadLocal<>();
    // Flywheel embeddings and the carriage copy that owns each; weak on both sides.
    private static final Map<EmbeddedEnvironment, WeakReference<CarriageContraptionEntity>> EMBEDDINGS =
        Collections.synchronizedMap(new WeakHashMap<>());
    // Copies that also draw their far half into the other dimension, with the crossing it is cut by.
    private static final Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> FAR_HALVES
        = new WeakHashMap<>();
    // Per-copy bookkeeping so each diagnostic is logged once.
    private static final Map<CarriageContraptionEntity, Long> OUTDATED_LOGGED = new WeakHashMap<>();
    private static final Map<CarriageContraptionEntity, Boolean> VANILLA_LOGGED = new WeakHashMap<>();
    // The last Create cut logged per copy for a carriage that is cut but has no crossing.
    private static final Map<CarriageContraptionEntity, Long> CUT_LOGGED = new WeakHashMap<>();
    // How many times each copy has been aligned while its wheels are in its dimension, capped at 1000.
    private static final Map<CarriageContraptionEntity, Integer> ALIGNED_TICKS = new WeakHashMap<>();
    // Minimum |cos| between the carriage axis and a portal normal for the portal to count as crossed.
    private static final double MIN_AXIS_DOT = 0.3;
    private static boolean logged = false;

    private IPCreateCarriageCrossingClient() {
    }

    /**
     * Records the crossing of a copy after it was aligned, decides whether it also draws a far
     * half, and refreshes the rendered cut.
     */
    public static void onAligned(CarriageContraptionEntity entity, @Nullable IPCreateCarriageCrossing.Crossing crossing) {
        Contraption contraption = entity.getContraption();
        if (
            !(contraption instanceof IPCarriageCrossingHolder holder)
        ) {
            return;
        }
        // Live means the carriage has wheels in this copy's dimension.
        boolean live = entity.getCarriage() != null
            && IPCreateCarriageCrossing.hasPointIn(entity.getCarriage(), IPCreateTrainSides.keyOf(entity));
        // A copy without wheels here drops out of far-half drawing and its alignment count
        // restarts.
        if (!live && !IPCreateCarriageCrossing.STOCK) {
            FAR_HALVES.remove(entity);
            ALIGNED_TICKS.remove(entity);
            return;
        }
        // Without a crossing of its own, look for a portal the carriage reaches through.
        if (crossing == null && !IPCreateCarriageCrossing.STOCK) {
            // Only copies with wheels in their own dimension get a reaching crossing, because
            // reachingThrough returns null otherwise.
            crossing = reachingThrough(entity);
        }
        // Capped so the count cannot overflow. otherCopyReady only needs it to reach 2.
        ALIGNED_TICKS.merge(entity, 1, (a, b) -> Math.min(a + b, 1000));
        // The far half is drawn from here while the other side has no ready copy of its own.
        if (crossing != null && live && (crossing.farHalf() || !otherCopyReady(entity, crossing))) {
            FAR_HALVES.put(entity, crossing);
        } else {
            FAR_HALVES.remove(entity);
        }
        // Set before refreshRendered, because renderedKey depends on whether a crossing is
        // present.
        holder.ip_setCrossing(crossing);
        refreshRendered(entity);
        // Diagnostics: Create cuts the carriage but no crossing was found, so it is drawn whole.
        if (
            crossing == null && contraption instanceof CarriageContraption carriageContraption &&
                !carriageContraption.notInPortal() && !usesCreateCut(contraption)
        ) {
            // Logs only when the packed cut differs from the one last logged for this copy.
            // previous is unboxed for the comparison.
            Long previous = CUT_LOGGED.put(entity, packCutoff(carriageContraption));
            if (previous == null || previous != packCutoff(carriageContraption)) {
                LOGGER.debug(
                    "[IPTrainCrossing] carriage {} in {} has Create's cut {}..{} but no crossing (drawn whole): {}",
                    entity.getId(),
                    entity.level().dimension().location(),
                    carriageContraption.portalCutoffMin,
                    carriageContraption.portalCutoffMax,
                    describe(entity)
                );
            }
        }
        if (!logged && crossing != null) {
            logged = true;
            LOGGER.debug(
                "[IPTrainCrossing] carriage {} crossing a portal in {}: drawn whole, cut at the portal plane",
                entity.getId(),
                entity.level().dimension().location()
            );
        }
    }

    public static void refreshRendered(CarriageContraptionEntity entity) {
        entity.updateRenderedPortalCutoff();
        rebuildIfOutdated(entity);
    }

    /**
     * Invalidates the client structure when the key it was built for no longer matches the
     * key it should be built for now.
     */
    public static void rebuildIfOutdated(AbstractContraptionEntity entity) {
        if (
            IPCreateCarriageCrossing.STOCK ||
                !(entity.getContraption() instanceof CarriageContraption contraption) ||
                !(contraption instanceof IPCarriageCrossingHolder holder)
        ) {
            return;
        }
        // Only a key mismatch triggers a rebuild. Otherwise calling this every frame would rebuild
        // every frame.
        if (renderedKey(contraption) != holder.ip_getRenderedKey()) {
            contraption.invalidateClientContraptionStructure();
            contraption.invalidateClientContraptionChildren();
        }
    }

    /**
     * Whether the built model no longer matches what should be shown; if so the structure is
     * invalidated and the copy is not drawn until rebuilt.
     */
    private static boolean isOutdated(CarriageContraptionEntity entity, boolean farHalf) {
        if (
            IPCreateCarriageCrossing.STOCK ||
                !(entity.getContraption() instanceof CarriageContraption contraption) ||
                !(contraption instanceof IPCarriageCrossingHolder holder) ||
                holder.ip_getRenderedKey() == Long.MAX_VALUE
        ) {
            return false;
        }
        long key = renderedKey(contraption);
        if (key == holder.ip_getRenderedKey()) {
            return false;
        }
        // Invalidation happens here as well as in rebuildIfOutdated, because this path runs while
        // drawing. The caller then draws nothing for this frame.
        contraption.invalidateClientContraptionStructure();
        contraption.invalidateClientContraptionChildren();
        // put returns null only the first time for a copy, so this logs once per copy until the
        // weak entry is dropped.
        if (OUTDATED_LOGGED.put(entity, key) == null) {
            LOGGER.debug(
                "[IPTrainCrossing] carriage {} in {}: model built for {} but should show {}, not drawn until rebuilt ({}): {}",
                entity.getId(),
                entity.level().dimension().location(),
                keyText(holder.ip_getRenderedKey()),
                keyText(key),
                farHalf ? "far half" : PortalRendering.isRendering() ? "portal view" : "direct view",
                describe(entity)
            );
        }
        return true;
    }

    private static String keyText(long key) {
        // Long.MIN_VALUE is the whole-carriage key from renderedKey. Any other value is a
        // packCutoff key.
        return key == Long.MIN_VALUE ? "the whole carriage" :
            "Create's cut " + (int) (key >> 32) + ".." + (int) key;
    }

    /**
     * Whether Create's vanilla structure drawing is skipped for this entity: true for carriage
     * copies while a Flywheel backend is on.
     */
    public static boolean skipsVanillaStructure(@Nullable Entity entity, String what) {
        if (!(entity instanceof CarriageContraptionEntity carriage) ||
            IPCreateCarriageCrossing.STOCK || !BackendManager.isBackendOn()) {
            return false;
        }
        if (VANILLA_LOGGED.put(carriage, Boolean.TRUE) == null) {
            ClientLevel current = Minecraft.getInstance().level;
            LOGGER.debug(
                "[IPTrainCrossing] carriage {} of {} reached Create's vanilla {} drawing while drawing {} ({}); skipped: {}",
                carriage.getId(),
                carriage.level().dimension().location(),
                what,
                current != null ? current.dimension().location() : null,
                PortalRendering.isRendering() ? "portal view" : "direct view",
                describe(carriage)
            );
        }
        return true;
    }

    /**
     * Checks every embedded copy once per frame and rebuilds those whose model is outdated.
     */
    public static void onFrameStart() {
        if (EMBEDDINGS.isEmpty()) {
            return;
        }
        // Iterates a copy taken under the map's lock. Iterating a synchronized map without the
        // lock is not allowed, and entries may be cleared meanwhile.
        for (WeakReference<CarriageContraptionEntity> ref : embeddingOwners()) {
            CarriageContraptionEntity owner = ref.get();
            if (owner != null && !owner.isRemoved()) {
                rebuildIfOutdated(owner);
            }
        }
    }

    /**
     * Records the key the structure was just built for, so later checks only compare keys.
     */
    public static void onStructureBuilt(@Nullable Contraption contraption) {
        if (!(contraption instanceof CarriageContraption carriageContraption) ||
            !(contraption instanceof IPCarriageCrossingHolder holder)) {
            return;
        }
        long key = renderedKey(carriageContraption);
        holder.ip_setRenderedKey(key);
        if (key != Long.MIN_VALUE && !IPCreateCarriageCrossing.STOCK &&
            carriageContraption.entity instanceof CarriageContraptionEntity entity) {
            LOGGER.debug(
                "[IPTrainCrossing] carriage {} in {} built with Create's cut {}..{}: {}",
                entity.getId(),
                entity.level().dimension().location(),
                carriageContraption.portalCutoffMin,
                carriageContraption.portalCutoffMax,
                describe(entity)
            );
        }
    }

    /**
     * Identifies the content of the model: Create's packed cut when Create's cut applies, and
     * {@link Long#MIN_VALUE} for the whole carriage.
     */
    private static long renderedKey(CarriageContraption contraption) {
        if (usesCreateCut(contraption) &&
            (!(contraption instanceof IPCarriageCrossingHolder holder) || holder.ip_getCrossing() == null) &&
            !contraption.notInPortal()) {
            return packCutoff(contraption);
        }
        return Long.MIN_VALUE;
    }

    private static long packCutoff(CarriageContraption contraption) {
        // Packs Create's cut into one key: portalCutoffMin goes in the high 32 bits and
        // portalCutoffMax in the low 32 bits. The mask stops a negative max from sign-extending
        // over the min. For example, min 2 and max -1 give 0x00000002_FFFFFFFF. The low half of
        // the shifted value is zero, so the XOR acts as an OR, and keyText reads both halves back
        // with (int) (key >> 32) and (int) key.
        return (long) contraption.portalCutoffMin << 32 ^ (contraption.portalCutoffMax & 0xffffffffL);
    }

    public static boolean usesCreateCut(Contraption contraption) {
        return IPCreateCarriageCrossing.STOCK;
    }

    public static void beginBogey(@Nullable Entity entity) {
        BOGEY_COPY.set(entity instanceof CarriageContraptionEntity copy ? copy : null);
    }

    /**
     * Must pair with beginBogey on the same thread, or a later bogey would read a stale copy.
     */
    public static void endBogey() {
        BOGEY_COPY.remove();
    }

    /**
     * Create's angle for a bogey on the side of the copy being drawn, the angle along that copy
     * for a bogey on another side of a train split across dimensions.
     */
    public static float bogeyAngle(CarriageBogey bogey, float createAngle, float alongCopy) {
        CarriageContraptionEntity copy = BOGEY_COPY.get();
        Carriage carriage = copy == null ? null : copy.getCarriage();
        // With fewer than two dimension records, the train is not split across dimensions, so
        // Create's angle stands. The same applies when derailed or with no copy on this thread.
        if (carriage == null || IPCreateCarriageCrossing.STOCK || carriage.train.derailed ||
            ((IPCarriageAccessor) carriage).ip_getEntities().size() < 2) {
            return createAngle;
        }
        ResourceKey<Level> side = IPCreateTrainSides.bogeySide(bogey, bogey.getDimension());
        // A bogey whose side is unknown (null) is treated as being on another side.
        return side != null && side.equals(IPCreateTrainSides.keyOf(copy)) ? createAngle : alongCopy;
    }

    @Nullable
    public static IPCreateCarriageCrossing.Crossing crossingOf(@Nullable Entity entity) {
        if (entity instanceof AbstractContraptionEntity contraptionEntity &&
            contraptionEntity.getContraption() instanceof IPCarriageCrossingHolder holder) {
            return holder.ip_getCrossing();
        }
        return null;
    }

    public static void registerEmbedding(@Nullable VisualEmbedding embedding, @Nullable Entity entity) {
        if (embedding instanceof EmbeddedEnvironment env && entity instanceof CarriageContraptionEntity owner) {
            EMBEDDINGS.put(env, new WeakReference<>(owner));
        }
    }

    /**
     * The clip plane for an embedding, relative to the render origin: null for no clipping,
     * {@link #REJECT} for nothing drawn.
     */
    static float @Nullable [] flywheelPlane(
        EmbeddedEnvironment env,
        EmbeddedEnvironment root, Vec3i renderOrigin
    ) {
        if (EMBEDDINGS.isEmpty()) {
            return null;
        }
        WeakReference<CarriageContraptionEntity> ref = EMBEDDINGS.get(env);
        // Nested embeddings fall back to the owner registered for their root.
        if (ref == null) {
            ref = EMBEDDINGS.get(root);
        }
        CarriageContraptionEntity owner = ref != null ? ref.get() : null;
        float[] plane = flywheelPlane(owner, renderOrigin);
        IPCreateCrossingTrace.plane(owner, plane);
        return plane;
    }

    private static float @Nullable [] flywheelPlane(
        @Nullable CarriageContraptionEntity owner, Vec3i renderOrigin
    ) {
        // A hidden or outdated copy returns REJECT (draw nothing), which is different from null
        // (draw unclipped).
        if (owner != null && (isHidden(owner) || isOutdated(owner, false))) {
            return REJECT;
        }
        IPCreateCarriageCrossing.Crossing crossing = crossingOf(owner);
        if (crossing == null) {
            return null;
        }
        // When the portal's own clip already removes the kept side, nothing is left to draw.
        if (facesPortalClipAway(crossing.keepPoint(), crossing.keepNormal())) {
            return REJECT;
        }
        Vec3 n = crossing.keepNormal();
        Vec3 rel = crossing.keepPoint().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        // Plane as (n, w) with n·x + w = 0 through the keep point, in coordinates relative to the
        // render origin. For example, n = (1,0,0), keep point x = 10 and origin x = 8 give rel.x =
        // 2 and w = -2, so a vertex at relative x = 3 gives 1 and is kept. In a portal view, SEAM
        // moves the plane 0.01 toward the dropped side.
        double w = -n.dot(rel) + (PortalRendering.isRendering() ? SEAM : 0.0);
        return new float[] {(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    private static List<WeakReference<CarriageContraptionEntity>> embeddingOwners() {
        synchronized (EMBEDDINGS) {
            return List.copyOf(EMBEDDINGS.values());
        }
    }

    /** The carriage copies that currently own an embedding. */
    static List<CarriageContraptionEntity> knownCopies() {
        Set<CarriageContraptionEntity> copies = Collections.newSetFromMap(new IdentityHashMap<>());
        for (WeakReference<CarriageContraptionEntity> ref : embeddingOwners()) {
            CarriageContraptionEntity owner = ref.get();
            if (owner != null) {
                copies.add(owner);
            }
        }
        return List.copyOf(copies);
    }

    /** One copy's state as text, for the trace. */
    static String traceState(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        StringBuilder text = new StringBuilder();
        text.append("wheels ").append(
                carriage == null ? "?" : IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)) ? "Y" : "N"
            ).append(" aligned ").append(ALIGNED_TICKS.getOrDefault(entity, 0))
            .append(" valid ").append(entity.validForRender ? "Y" : "N")
            .append(" firstPos ").append(entity.firstPositionUpdate ? "Y" : "N")
            .append(FOLLOWING.containsKey(entity) ? " following" : "")
            .append(isStaleCopy(entity) ? " STALE" : "");
        if (carriage != null) {
            Carriage.DimensionalCarriageEntity dce = IPCreateTrainSides.existingRecordOf(carriage, entity);
            text.append(" key ").append(IPCreateTrainSides.keyOf(entity).location().getPath())
                .append(" init ").append(dce == null ? "no record" : dce.pointsInitialised ? "Y" : "N");
        }
        IPCreateCarriageCrossing.Crossing far = FAR_HALVES.get(entity);
        if (far != null) {
            text.append(" drawsFarHalfInto ").append(far.otherKey().location().getPath());
        }
        if (!IPCreateCarriageCrossing.STOCK && isHidden(entity)) {
            text.append(" HIDDEN(");
            text.append(carriage == null ? "no carriage" : !entity.validForRender ? "not valid" :
                !IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)) ? "no wheels" :
                    isStaleCopy(entity) ? "stale" : "covered by far half");
            text.append(')');
        }
        IPCreateCarriageCrossing.Crossing crossing = crossingOf(entity);
        if (crossing != null) {
            text.append(" crossing ").append(crossing.farHalf() ? "reaching" : "split")
                .append(" portal ").append(crossing.portal().getId())
                .append(String.format(" depth %.3f", -entity.position().subtract(crossing.keepPoint()).dot(crossing.keepNormal())));
        }
        return text.toString();
    }

    /**
     * Removes the block entities this copy does not draw (see {@link #drawsVanillaPart}) from
     * the render set, copying it into {@code scratch} before the first change so the given set
     * stays untouched.
     */
    public static BitSet withoutBeyondPlane(
        BitSet shouldRender, List<BlockEntity> blockEntities,
        @Nullable AbstractContraptionEntity entity, BitSet scratch
    ) {
        // An empty set is returned unchanged, with no scratch copy made.
        if (!(entity instanceof CarriageContraptionEntity) || shouldRender.isEmpty() || IPCreateCarriageCrossing.STOCK) {
            return shouldRender;
        }
        BitSet result = shouldRender;
        // The bound on the list size skips set bits with no matching block entity.
        for (int i = shouldRender.nextSetBit(0); i >= 0 && i < blockEntities.size(); i = shouldRender.nextSetBit(i + 1)) {
            if (!drawsVanillaPart(entity, blockEntities.get(i).getBlockPos())) {
                // Copy on first change, so the caller's set is never modified and no copy is made
                // when nothing is removed.
                if (result == shouldRender) {
                    scratch.clear();
                    scratch.or(shouldRender);
                    result = scratch;
                }
                result.clear(i);
            }
        }
        return result;
    }

    /**
     * A crossing for a copy whose wheels are in its dimension but whose body reaches through a
     * nearby portal that its axis points through; the nearest such portal is chosen.
     */
    @Nullable
    private static IPCreateCarriageCrossing.Crossing reachingThrough(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null ||
            !IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity))) {
            return null;
        }
        Carriage.DimensionalCarriageEntity dce = IPCreateTrainSides.existingRecordOf(carriage, entity);
        // The midpoint of the two rotation anchors, with the axis pointing from the leading anchor
        // to the position anchor. Anchors closer than 0.001 blocks give no axis.
        Vec3 positionAnchor = dce.rotationAnchors.getFirst();
        Vec3 leading = dce.rotationAnchors.getSecond();
        if (positionAnchor == null || leading == null ||
            !IPCreateCarriageCrossing.isFinite(positionAnchor) || !IPCreateCarriageCrossing.isFinite(leading) ||
            positionAnchor.distanceToSqr(leading) < 1.0E-6) {
            return null;
        }
        Vec3 anchor = positionAnchor.add(leading).scale(0.5);
        Vec3 along = positionAnchor.subtract(leading).normalize();
        AABB box = entity.getBoundingBox();
        List<Portal> portals = IPPortalLookup.touching(
            entity.level(), box.inflate(0.5),
            p -> !(p instanceof Mirror) && p.isTeleportable() && Math.abs(p.getScale() - 1.0) < 1.0E-6
        );
        Portal portal = null;
        Vec3 through = null;
        double best = Double.MAX_VALUE;
        for (Portal candidate : portals) {
            Vec3 normal = candidate.getNormal();
            double facing = along.dot(normal);
            if (Math.abs(facing) < MIN_AXIS_DOT) {
                continue;
            }
            // Where the carriage axis meets the portal plane.
            double distance = candidate.getDistanceToPlane(anchor);
            // Steps from the anchor along the axis to the plane. With distance 2 and facing 0.5,
            // the point lies 4 blocks along the axis. Because of the MIN_AXIS_DOT check, |facing|
            // is at least 0.3, so the step is never more than about 3.3 times the distance.
            Vec3 candidateThrough = anchor.subtract(along.scale(distance / facing));
            if (candidate.getDistanceToNearestPointInPortal(candidateThrough) > 0.5 ||
                !reachesPast(box, candidate.getOriginPos(), normal.scale(Math.signum(distance) == 0 ? 1 : Math.signum(distance))) ||
                Math.abs(distance) >= best) {
                continue;
            }
            portal = candidate;
            through = candidateThrough;
            best = Math.abs(distance);
        }
        if (portal == null) {
            return null;
        }
        // The keep normal points to the side the anchor is on, so the half holding the carriage's
        // middle is kept here.
        double side = portal.getDistanceToPlane(anchor) < 0
            ? -1.0 : 1.0;
        return new IPCreateCarriageCrossing.Crossing(portal, portal.getOriginPos(), portal.getNormal().scale(side), true, otherKeyThrough(portal, through));
    }

    /**
     * The key of the other side: the destination dimension, or for a portal into the same
     * dimension the face key near the transformed point, if there is one.
     */
    private static ResourceKey<Level> otherKeyThrough(Portal portal, Vec3 through) {
        if (!portal.getDestDim().equals(portal.level().dimension())) {
            return portal.getDestDim();
        }
        // For a portal into the same dimension, the face key within 3 blocks of the exit point is
        // used if one exists.
        ResourceKey<Level> sibling = IPCreateTrainSides.faceKeyNear(portal.getDestDim(), portal.transformPoint(through), 3.0);
        return sibling != null ? sibling : portal.getDestDim();
    }

    /** Whether any corner of the box lies behind the plane through the point. */
    private static boolean reachesPast(AABB box, Vec3 point, Vec3 keepNormal) {
        // Each bit of i picks the min or max of one axis, so 0 to 7 covers all 8 corners.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            );
            if (corner.subtract(point).dot(keepNormal) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the copy draws nothing on the Flywheel path: no carriage, not valid for render,
     * no wheels in its dimension, stale, or covered by another copy's far half.
     */
    private static boolean isHidden(CarriageContraptionEntity entity) {
        if (IPCreateCarriageCrossing.STOCK) {
            return false;
        }
        Carriage carriage = entity.getCarriage();
        if (carriage == null || !entity.validForRender) {
            return true;
        }
        if (IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity))) {
            // With wheels here, the copy is hidden only when it is stale or another copy draws
            // this half.
            return isStaleCopy(entity) || isCoveredByFarHalf(entity);
        }
        return true;
    }

    // Copies placed by follow rather than by their own wheels.
    private static final Map<CarriageContraptionEntity, Boolean> FOLLOWING = new WeakHashMap<>();

    /**
     * Places a copy without wheels in its dimension at the pose of a copy in another dimension
     * whose crossing leads here, transformed through that crossing's portal, and gives it the
     * crossing back.
     * <p>
     * Returns whether the copy was placed.
     */
    public static boolean follow(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (IPCreateCarriageCrossing.STOCK || carriage == null) {
            return false;
        }
        ResourceKey<Level> dimension = IPCreateTrainSides.keyOf(entity);
        // Cleared first, so a copy that stops following loses the mark even when it returns early.
        FOLLOWING.remove(entity);
        if (IPCreateCarriageCrossing.hasPointIn(carriage, dimension)) {
            return false;
        }
        for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry :
            ((IPCarriageAccessor) carriage).ip_getEntities().entrySet()) {
            Carriage.DimensionalCarriageEntity source = entry.getValue();
            // Only other dimensions that hold wheels of this carriage can lead.
            if (!(!entry.getKey().equals(dimension) && source != null &&
                IPCreateCarriageCrossing.hasPointIn(carriage, entry.getKey()))) {
                continue;
            }
            CarriageContraptionEntity leader = source.entity.get();
            IPCreateCarriageCrossing.Crossing crossing = crossingOf(leader);
            Vec3 anchor = source.positionAnchor;
            Vec3 back = source.rotationAnchors.getFirst();
            Vec3 leading = source.rotationAnchors.getSecond();
            // The leader must have a crossing that leads into this copy's dimension, and finite
            // anchors, before its pose is copied.
            if (leader == null || leader.isRemoved() || crossing == null ||
                !crossing.otherKey().equals(dimension) || anchor == null ||
                back == null || leading == null ||
                !IPCreateCarriageCrossing.isFinite(anchor) || !IPCreateCarriageCrossing.isFinite(back) ||
                !IPCreateCarriageCrossing.isFinite(leading)) {
                continue;
            }
            Portal portal = crossing.portal();
            Vec3 position = portal.transformPoint(anchor.add(IPCreateCarriageCrossing.shift(leader, source)));
            Vec3 rear = portal.transformPoint(back);
            Vec3 front = portal.transformPoint(leading);
            double dx = rear.x - front.x;
            double dy = rear.y - front.y;
            double dz = rear.z - front.z;
            // The previous yaw and pitch are saved before the new pose, so the render interpolates
            // between the two.
            entity.prevYaw = entity.yaw;
            entity.prevPitch = entity.pitch;
            entity.setPos(position);
            // Yaw comes from the rear-to-front direction with 180 added, and pitch is negated. A
            // carriage pointing along +X, with rear minus front = (-1,0,0), gets atan2(0,-1) =
            // 180, plus 180, which is 360.
            entity.yaw = (float) (Mth.atan2(dz, dx) * 180 / Math.PI) + 180;
            entity.pitch = (float) (Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180 / Math.PI) * -1;
            // On the first update the previous position and angles equal the new ones, so no frame
            // interpolates from the spawn pose.
            if (entity.firstPositionUpdate) {
                entity.xo = entity.getX();
                entity.yo = entity.getY();
                entity.zo = entity.getZ();
                entity.prevYaw = entity.yaw;
                entity.prevPitch = entity.pitch;
            }
            FOLLOWING.put(entity, Boolean.TRUE);
            // The crossing back: through the portal at the transformed keep point that leads to
            // the leader's dimension, keeping the side opposite to the leader's.
            Vec3 keepPoint = portal.transformPoint(crossing.keepPoint());
            Portal backPortal = portalBack(entity.level(), keepPoint, IPCreateTrainSides.realDimension(entry.getKey()));
            if (entity.getContraption() instanceof IPCarriageCrossingHolder holder) {
                holder.ip_setCrossing(backPortal == null ? null : new IPCreateCarriageCrossing.Crossing(
                    backPortal, keepPoint, portal.transformLocalVecNonScale(crossing.keepNormal()).scale(-1), false, entry.getKey()));
                refreshRendered(entity);
            }
            return true;
        }
        return false;
    }

    /**
     * The nearest teleporting, non-mirror portal within one block of the point that leads to
     * the given dimension.
     */
    @Nullable
    private static Portal portalBack(Level level, Vec3 point, ResourceKey<Level> leaderDim) {
        Portal best = null;
        // Only portals whose nearest point is closer than one block count. The 1.5 inflate only
        // bounds the lookup.
        double bestDistance = 1.0;
        for (Portal p : IPPortalLookup.touching(
            level, new AABB(point, point).inflate(1.5),
            p -> !(p instanceof Mirror) && p.isTeleportable() && leaderDim.equals(p.getDestDim())
        )) {
            double d = p.getDistanceToNearestPointInPortal(point);
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Whether the copy stands where its carriage is: not stale, and with wheels in its
     * dimension or placed by {@link #follow}.
     */
    private static boolean isPlaced(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        // Without a carriage, or in stock mode, a copy counts as placed.
        return carriage == null || IPCreateCarriageCrossing.STOCK || (
            !isStaleCopy(entity) &&
                (IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)) || FOLLOWING.containsKey(entity))
        );
    }

    /**
     * Whether another live copy is the one Create's record for this carriage and dimension
     * holds.
     */
    private static boolean isStaleCopy(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }
        Carriage.DimensionalCarriageEntity own = IPCreateTrainSides.existingRecordOf(carriage, entity);
        CarriageContraptionEntity current = own != null ? own.entity.get() : null;
        // Stale only when Create's record points to a different live copy. A removed or missing
        // current copy leaves this one in use.
        boolean stale = current != null && current != entity && !current.isRemoved();
        if (stale && STALE_LOGGED.put(entity, Boolean.TRUE) == null) {
            LOGGER.debug(
                "[IPTrainCrossing] carriage copy {} in {} is not the one Create updates ({}): not drawn",
                entity.getId(),
                entity.level().dimension().location(),
                current.getId()
            );
        }
        return stale;
    }

    private static final Map<CarriageContraptionEntity, Boolean> STALE_LOGGED = new WeakHashMap<>();

    /** Whether the carriage's copy on the other side of the crossing exists and is placed. */
    private static boolean otherCopyPlaced(CarriageContraptionEntity entity, IPCreateCarriageCrossing.Crossing crossing) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }
        Carriage.DimensionalCarriageEntity other = ((IPCarriageAccessor) carriage).ip_getEntities().get(crossing.otherKey());
        CarriageContraptionEntity copy = other != null ? other.entity.get() : null;
        return copy != null && copy != entity && !copy.isRemoved() && isPlaced(copy);
    }

    /**
     * Whether the part of the crossing copy occupying the given local cell is drawn by this copy.
     */
    public static boolean drawsVanillaPart(@Nullable Entity entity, BlockPos localPos) {
        if (!(entity instanceof CarriageContraptionEntity carriageEntity) || IPCreateCarriageCrossing.STOCK) {
            return true;
        }
        boolean draws = drawsVanillaPartOf(carriageEntity, localPos);
        IPCreateCrossingTrace.vanilla(carriageEntity, draws);
        return draws;
    }

    private static boolean drawsVanillaPartOf(CarriageContraptionEntity carriageEntity, BlockPos localPos) {
        if (!isPlaced(carriageEntity)) {
            return false;
        }
        IPCreateCarriageCrossing.Crossing crossing = crossingOf(carriageEntity);
        if (crossing == null) {
            return true;
        }
        // Uses the same partial tick as the frame, so the cell is tested where it is drawn.
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 world = carriageEntity.toGlobalVector(Vec3.atCenterOf(localPos), partialTick);
        // A cell beyond the plane is still drawn here while the other side has no placed copy, so
        // the carriage never shows a gap.
        return !crossing.isBeyond(world) || !otherCopyPlaced(carriageEntity, crossing);
    }

    /** The carriage's state as text, for the diagnostic logs. */
    private static String describe(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return "no carriage";
        }
        StringBuilder text = new StringBuilder();
        Carriage.DimensionalCarriageEntity own = IPCreateTrainSides.existingRecordOf(carriage, entity);
        if (own != null) {
            // Runs the crossing check again only so that lastFailure describes this copy.
            IPCreateCarriageCrossing.of(entity, own);
            text.append("crossing: ").append(IPCreateCarriageCrossing.lastFailure()).append("; ");
        }
        Train current = Create.RAILWAYS.sided(entity.level()).trains.get(carriage.train.id);
        text.append("train object current: ").append(current == carriage.train).append(", carriage in it: ")
            .append(current != null && current.carriages.contains(carriage)).append("; ");
        text.append("wheels here: ").append(IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)));
        text.append("; following: ").append(FOLLOWING.containsKey(entity));
        for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry :
            ((IPCarriageAccessor) carriage).ip_getEntities().entrySet()) {
            Carriage.DimensionalCarriageEntity dce = entry.getValue();
            if (dce == null) {
                continue;
            }
            CarriageContraptionEntity copy = dce.entity.get();
            text.append("; ").append(entry.getKey().location()).append(": cutoff ").append(dce.cutoff)
                .append(" node ").append(dce.pivot != null ? dce.pivot.getLocation() : null)
                .append(" copy ").append(copy == null ? "none" : copy == entity ? "this" :
                    copy.getId() + (copy.isRemoved() ? " (removed)" : ""))
                .append(" initialised ").append(dce.pointsInitialised);
        }
        return text.toString();
    }

    /**
     * Whether the copy on the other side exists, is valid for render and has been aligned at
     * least twice.
     */
    private static boolean otherCopyReady(CarriageContraptionEntity entity, IPCreateCarriageCrossing.Crossing crossing) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }
        Carriage.DimensionalCarriageEntity other = ((IPCarriageAccessor) carriage).ip_getEntities().get(crossing.otherKey());
        CarriageContraptionEntity copy = other != null ? other.entity.get() : null;
        // Two alignments are needed before the other copy takes over its half. A copy aligned once
        // may not yet stand in place.
        return copy != null && copy != entity && !copy.isRemoved() && copy.validForRender && ALIGNED_TICKS.getOrDefault(copy, 0) >= 2;
    }

    /** Whether another copy of the same carriage draws its far half into this copy's dimension. */
    private static boolean isCoveredByFarHalf(CarriageContraptionEntity entity) {
        if (FAR_HALVES.isEmpty() || entity.getCarriage() == null) {
            return false;
        }
        ResourceKey<Level> key = IPCreateTrainSides.keyOf(entity);
        for (Map.Entry<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> entry : FAR_HALVES.entrySet()) {
            CarriageContraptionEntity other = entry.getKey();
            // Only copies of the same carriage whose far half leads into this dimension cover this
            // copy.
            if (other != entity && !other.isRemoved() &&
                other.getCarriage() == entity.getCarriage() && entry.getValue().otherKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the far halves of carriages whose portal leads into the level being rendered,
     * grouped by portal and drawn through that portal's transform.
     */
    public static void drawFarHalves(RenderContext context) {
        if (FAR_HALVES.isEmpty()) {
            return;
        }
        ClientLevel level = context.level();
        Map<Portal, Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing>> byPortal = new IdentityHashMap<>();
        for (Map.Entry<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> entry : FAR_HALVES.entrySet()) {
            CarriageContraptionEntity entity = entry.getKey();
            Portal portal = entry.getValue().portal();
            // Only far halves whose portal leads into the level now being drawn, and whose entity
            // and portal are live.
            if (!entity.isRemoved() && !portal.isRemoved() && entity.level() instanceof ClientLevel &&
                portal.getDestDim().equals(level.dimension())) {
                byPortal.computeIfAbsent(portal, p -> new IdentityHashMap<>()).put(entity, entry.getValue());
            }
        }
        for (Map.Entry<Portal, Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing>> group : byPortal.entrySet()) {
            Portal portal = group.getKey();
            Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> carriages = group.getValue();
            if (!(portal.level() instanceof ClientLevel source)) {
                continue;
            }
            Quaternionf rotation = portal.getRotationD().toMcQuaternion();
            // The camera is moved back through the portal, because the far half is drawn in the
            // source level's coordinates.
            Vec3 camera = portal.inverseTransformPoint(context.camera().getPosition());
            IPFlywheelStraddleClip.FarHalf selection = (sourceLevel, env, root, renderOrigin) -> {
                CarriageContraptionEntity owner = ownerOf(env, root);
                IPCreateCarriageCrossing.Crossing crossing = owner != null ? carriages.get(owner) : null;
                // Outdated copies draw no far half, and owners outside this portal's group get
                // null.
                float[] plane = crossing != null && !isOutdated(owner, true) ?
                    farHalfPlane(crossing, renderOrigin) : null;
                if (plane != null) {
                    IPCreateCrossingTrace.plane(owner, plane);
                }
                return plane;
            };
            // A failed draw ends the whole pass, so later portal groups are skipped this frame
            // too.
            if (!IPFlywheelFarHalf.draw(context, source, rotation, camera, selection)) {
                return;
            }
        }
    }

    @Nullable
    private static CarriageContraptionEntity ownerOf(EmbeddedEnvironment env, EmbeddedEnvironment root) {
        WeakReference<CarriageContraptionEntity> ref = EMBEDDINGS.get(env);
        if (ref == null) {
            ref = EMBEDDINGS.get(root);
        }
        return ref != null ? ref.get() : null;
    }

    /**
     * The far half's clip plane: the crossing plane with the kept side flipped, relative to the
     * render origin.
     */
    private static float[] farHalfPlane(IPCreateCarriageCrossing.Crossing crossing, Vec3i renderOrigin) {
        Portal portal = crossing.portal();
        // The flipped normal keeps the half beyond the portal. The clip test uses the transformed
        // point and normal, because the far half appears on the destination side.
        Vec3 n = crossing.keepNormal().scale(-1);
        if (facesPortalClipAway(portal.transformPoint(crossing.keepPoint()), portal.transformLocalVecNonScale(n))) {
            return REJECT;
        }
        Vec3 rel = crossing.keepPoint().subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        double w = -n.dot(rel) + (PortalRendering.isRendering() ? SEAM : 0.0);
        return new float[] {(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    /**
     * Whether, inside a portal view, the active clipping plane lies on the crossing plane with
     * the opposite orientation, so the kept side is the one clipped away.
     */
    private static boolean facesPortalClipAway(Vec3 point, Vec3 keepNormal) {
        if (!PortalRendering.isRendering()) {
            return false;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        // Tolerances are cos above 0.999 for opposite normals and 0.05 blocks from the clip plane.
        return clip != null && clip.normal().dot(keepNormal) < -0.999 &&
            Math.abs(clip.normal().dot(point.subtract(clip.pos()))) < 0.05;
    }
}
