package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Debug log for train/portal rendering (see {@link #ENABLED}).
 * <p>
 * Per frame, one line block per group of carriage copies that is worth tracing: every
 * copy's level, tick, state, interpolated position, rebase shift, its position relative to
 * the reference copy ("vsRef", mapped through the crossing portal where needed), the
 * flywheel embed calls and the counted draws of that frame.
 */
public final class IPCreateCrossingTrace {
    /**
     * Read once at class load from a JVM system property, so the trace can only be switched on at
     * startup; every public entry point returns early when it is false.
     */
    static final boolean ENABLED = Boolean.getBoolean("ip_aeronautics.debug.trainTrace");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Upper bound on logged line blocks over the whole session; once reached, log() returns at
     * once and nothing more is written.
     */
    private static final int MAX_LINES = 15000;

    /**
     * Counts failed frames so only the first three exceptions are logged, keeping a recurring
     * failure from flooding the log.
     */
    private static int failures;

    //draw counts per copy and draw kind, for the current frame
    private static final Map<CarriageContraptionEntity, Map<String, int[]>> DRAWS =
        new IdentityHashMap<>();
    //flywheel embed positions per copy, for the current frame
    private static final Map<CarriageContraptionEntity, List<String>> EMBEDDED =
        new IdentityHashMap<>();
    //latest rebase shift per copy; weak so removed copies are not retained
    private static final Map<CarriageContraptionEntity, Vec3> SHIFTS = new WeakHashMap<>();
    /**
     * Passes begun during the current frame in call order, cleared after each frame; pass holds
     * the latest one and prefixes every counted draw.
     */
    private static final List<String> PASSES = new ArrayList<>();
    private static String pass = "?";
    private static int lines;
    private static long frame;

    private IPCreateCrossingTrace() {
    }

    /**
     * A level render pass begins; following draws are counted under this pass.
     */
    public static void beginPass(Level level, boolean farHalf) {
        if (!ENABLED) {
            return;
        }
        // Far half wins over portal rendering, so a far-half pass inside a portal render is
        // labelled farHalf.
        pass = (farHalf ? "farHalf:" : PortalRendering.isRendering() ? "portal:" : "direct:")
            + dim(level.dimension());
        PASSES.add(pass);
    }

    /**
     * Counts a draw with the given clip plane: {@code plane == null} or a zero normal with
     * non-negative offset is the whole model, a zero normal with negative offset is hidden,
     * anything else is a cut.
     */
    static void plane(@Nullable CarriageContraptionEntity entity, float @Nullable [] plane) {
        if (!ENABLED || entity == null) {
            return;
        }
        // A zero normal makes the plane test depend on the offset alone: a negative offset rejects
        // every vertex, a non-negative one keeps them all.
        String end = plane == null ? "WHOLE"
            : plane[0] == 0 && plane[1] == 0 && plane[2] == 0
            ? (plane[3] < 0 ? "hidden" : "WHOLE")
            : "cut";
        count(entity, pass + " " + end);
    }

    /**
     * Counts a vanilla render call of the copy and whether it drew.
     */
    static void vanilla(CarriageContraptionEntity entity, boolean drawn) {
        if (!ENABLED) {
            return;
        }
        count(entity, (PortalRendering.isRendering() ? "vanilla(portal) " : "vanilla(direct) ")
            + (drawn ? "DRAWN" : "skipped"));
    }

    private static void count(CarriageContraptionEntity entity, String key) {
        // Each key gets a one-element int array so the count is bumped in place without boxing;
        // LinkedHashMap keeps the order of first occurrence for the log.
        DRAWS.computeIfAbsent(entity, e -> new LinkedHashMap<>())
            .computeIfAbsent(key, k -> new int[]{0})[0]++;
    }

    /**
     * flywheel's embed ran for {@code entity}: records the position and partial tick of
     * this call.
     */
    public static void embedded(@Nullable AbstractContraptionEntity entity, float partialTick) {
        if (!ENABLED || !(entity instanceof CarriageContraptionEntity contraption)) {
            return;
        }
        // Uses the same interpolation as lerp() unless the previous position is invalid, where
        // interpolating from it would give a meaningless point.
        Vec3 pos = entity.isPrevPosInvalid()
            ? entity.position() //no valid previous position to interpolate from
            : lerp(entity, partialTick);
        EMBEDDED.computeIfAbsent(contraption, e -> new ArrayList<>())
            .add(fmt(pos) + (entity.isPrevPosInvalid() ? " (prev invalid)" : "")
                + " pt " + String.format("%.3f", partialTick));
    }

    /**
     * Records the rebase shift of {@code copy} (client side only).
     */
    public static void shift(CarriageContraptionEntity copy, Vec3 shift) {
        // Only client copies are recorded, since the trace is printed from the client frame.
        if (ENABLED && copy.level().isClientSide()) {
            SHIFTS.put(copy, shift);
        }
    }

    /**
     * Logs whatever was recorded during the last frame and clears the per-frame
     * recordings.
     */
    public static void afterFrame() {
        if (!ENABLED) {
            return;
        }
        // The frame counter advances even when nothing is logged, so frame numbers match real
        // frames.
        frame++;
        try {
            log();
        } catch (Throwable t) {
            // Catching Throwable keeps a tracing bug from interrupting rendering; the finally
            // block still clears the per-frame maps so they cannot grow across frames.
            if (failures++ < 3) {
                LOGGER.warn("[IPTrainTrace] frame {} not traced", frame, t);
            }
        } finally {
            DRAWS.clear();
            EMBEDDED.clear();
            PASSES.clear();
        }
    }

    private static void log() {
        var mc = Minecraft.getInstance();
        // No level means no world is loaded; the per-frame data is still cleared by the caller.
        if (lines >= MAX_LINES || mc.level == null) {
            return;
        }
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        //group known copies by carriage; a copy without a carriage forms its own group
        Map<Object, List<CarriageContraptionEntity>> groups = new LinkedHashMap<>();
        for (var copy : IPCreateCarriageCrossingClient.knownCopies()) {
            if (copy.isRemoved()) {
                continue;
            }
            // Carriages are keyed by identity of the object, so copies sharing a carriage instance
            // fall into one group.
            Object group = copy.getCarriage() != null ? copy.getCarriage() : copy;
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(copy);
        }
        for (var entry : groups.entrySet()) {
            List<CarriageContraptionEntity> copies = entry.getValue();
            //only groups with several copies, unbound copies or a crossing are logged
            boolean interesting = copies.size() >= 2 || !(entry.getKey() instanceof Carriage);
            for (var copy : copies) {
                interesting |= IPCreateCarriageCrossingClient.crossingOf(copy) != null;
            }
            if (!interesting) {
                continue;
            }
            //reference: the last copy in the client's level whose carriage has a point in
            // that copy's side
            CarriageContraptionEntity reference = copies.getFirst();
            for (var copy : copies) {
                if (copy.level() == mc.level && copy.getCarriage() != null
                    && IPCreateCarriageCrossing.hasPointIn(
                    copy.getCarriage(), IPCreateTrainSides.keyOf(copy))) {
                    // No break: when several copies qualify, the last one in iteration order
                    // becomes the reference.
                    reference = copy;
                }
            }
            Vec3 referencePos = lerp(reference, partialTick);
            StringBuilder line = new StringBuilder();
            line.append("[IPTrainTrace] frame ").append(frame)
                .append(" pt ").append(String.format("%.3f", partialTick))
                .append(" in ").append(dim(mc.level.dimension()))
                .append(" passes ").append(PASSES);
            if (entry.getKey() instanceof Carriage carriage) {
                line.append(" carriage ").append(carriage.id);
            }
            else {
                line.append(" UNBOUND copy");
            }
            for (var copy : copies) {
                Vec3 pos = lerp(copy, partialTick);
                line.append("\n    #").append(copy.getId())
                    .append(copy == reference ? " (ref) " : " ")
                    .append(dim(copy.level().dimension()))
                    .append(IPCreateTrainSides.isSideCopy(copy)
                        ? " side " + fmt(IPCreateTrainSides.face(
                        IPCreateTrainSides.keyOf(copy)).getLocation()) : "")
                    .append(" tick ").append(copy.level().getGameTime()).append('/')
                    .append(copy.tickCount)
                    .append(" [").append(IPCreateCarriageCrossingClient.traceState(copy)).append(']')
                    .append(" pos ").append(fmt(pos))
                    .append(" x ").append(fmt(copy.position()));
                //the rebase shift recorded for this copy
                Vec3 shift = SHIFTS.get(copy);
                // No shift is printed for copies that never reported one.
                if (shift != null) {
                    line.append(" shift ").append(String.format("%.3f", shift.length()));
                }
                if (copy != reference) {
                    //only compare positions that can be mapped into the reference's level
                    Vec3 comparable = mapInto(copy, pos, reference);
                    // Copies whose side cannot be related to the reference's side get no vsRef,
                    // rather than a meaningless cross-dimension difference.
                    if (comparable != null) {
                        Vec3 delta = comparable.subtract(referencePos);
                        line.append(" vsRef ").append(fmt(delta))
                            .append(String.format(" |%.3f|", delta.length()));
                    }
                }
                //flywheel's embed calls this frame and the counted draws of this copy
                line.append("\n      flywheel ").append(EMBEDDED.getOrDefault(copy, List.of()))
                    .append(" draws ").append(drawsText(copy));
            }
            LOGGER.info(line.toString());
            // Counts one per group block, not per physical line, and stops the rest of this frame
            // once the limit is hit.
            if (++lines >= MAX_LINES) {
                LOGGER.info("[IPTrainTrace] line limit reached, trace stops");
                return;
            }
        }
    }

    private static String drawsText(CarriageContraptionEntity copy) {
        Map<String, int[]> draws = DRAWS.get(copy);
        if (draws == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (var entry : draws.entrySet()) {
            // Length above one means an entry already follows the opening brace, so a separator is
            // needed.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append(" x").append(entry.getValue()[0]);
        }
        return text.append('}').toString();
    }

    /**
     * Maps {@code pos} from {@code copy}'s side into the reference's side: unchanged for
     * the same side, through the copy's crossing portal, or inversely through the
     * reference's crossing portal; null if none of these connects them.
     */
    @Nullable
    private static Vec3 mapInto(CarriageContraptionEntity copy, Vec3 pos,
                                CarriageContraptionEntity reference) {
        ResourceKey<Level> from = IPCreateTrainSides.keyOf(copy);
        ResourceKey<Level> to = IPCreateTrainSides.keyOf(reference);
        // Same side: coordinates are already comparable.
        if (from.equals(to)) {
            return pos;
        }
        //the copy's own crossing leads to the reference's side
        var own = IPCreateCarriageCrossingClient.crossingOf(copy);
        if (own != null && own.otherKey().equals(to)) {
            // Checked before the reference's crossing, so when both connect, the copy's own portal
            // is used.
            return own.portal().transformPoint(pos);
        }
        //the reference's crossing leads to the copy's side: map back through it
        var ref = IPCreateCarriageCrossingClient.crossingOf(reference);
        if (ref != null && ref.otherKey().equals(from)) {
            return ref.portal().inverseTransformPoint(pos);
        }
        return null;
    }

    private static Vec3 lerp(AbstractContraptionEntity entity, float partialTick) {
        return new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()),
            Mth.lerp(partialTick, entity.zo, entity.getZ())
        );
    }

    private static String dim(ResourceKey<Level> key) {
        return key.location().getPath();
    }

    static String fmt(Vec3 v) {
        return String.format("(%.3f %.3f %.3f)", v.x, v.y, v.z);
    }
}
