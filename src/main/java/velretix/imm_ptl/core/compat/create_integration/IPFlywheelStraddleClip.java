package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPEmbeddedEnvironmentAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Cuts Flywheel-drawn parts of ships through {@code gl_ClipDistance[1]}.
 *
 * <p>Each embedded environment gets a plane per pass:
 * <ul>
 *   <li>inside a far-half scope ({@link #beginFarHalf}), the plane from that scope's {@link FarHalf},
 *       with {@link #REJECT} as the default;</li>
 *   <li>otherwise {@link IPCreateCarriageCrossingClient#flywheelPlane}, falling back to
 *       {@link IPStraddleRender#flywheelPlane} when Sable is loaded, with {@link #NEUTRAL} as the default.</li>
 * </ul>
 *
 * <p>Every Flywheel vertex program gets an {@code ipa_shipClip} global ({@link #declarations}); {@link
 * #patchMain} sets it from the per-pass uniform, or, for indirect-draw programs, from a plane buffer
 * indexed by the draw's matrix index.
 */
public final class IPFlywheelStraddleClip {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * vec4 {@code (normal.xyz, D)}; {@code distance = dot(vertex, normal) + D}.
     */
    public static final String UNIFORM = "ipa_ShipClipEquation";
    /**
     * Binding of the std430 plane buffer indexed by the draw's matrix index.
     */
    public static final int BUFFER_BINDING = 8;
    
    /**
     * Zero normal with D = 1 gives distance 1 everywhere: nothing is cut.
     */
    private static final float[] NEUTRAL = {0, 0, 0, 1};
    /** A plane that rejects every vertex. */
    static final float[] REJECT = {0, 0, 0, -1};
    
    private static final String INDIRECT_UNPACK = "_flw_unpackMatrices(_flw_matrices[draw.matrixIndex]";
    /**
     * The instancing program's model-matrix assignment; {@link #patchMain} writes the plane after it.
     */
    private static final String INSTANCING_MATRIX = "_flw_modelMatrix = _flw_modelMatrixUniform;";
    /** Where {@link #patchMain} splices the copy of the uniform plane. */
    private static final String MAIN_START = "void main() {";
    
    /** Whether Sable is loaded; gates the straddle fallback plane. */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    /**
     * Weak keys let deleted environments drop out; the synchronized wrapper needs an explicit lock
     * while copying.
     */
    private static final Set<EmbeddedEnvironment> ENVIRONMENTS =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /** Per-pass planes, consulted by {@link #onSetupDraw}: environments not listed get the pass default. */
    private static final Map<EmbeddedEnvironment, float[]> PASS_PLANES = new IdentityHashMap<>();
    
    private static int buffer;
    private static boolean enabled;
    private static @Nullable FarHalf farHalf;
    private static boolean logged;
    
    /**
     * Supplies the plane of an environment inside a far-half scope, or {@code null} to leave it at the
     * pass default.
     */
    interface FarHalf {
        float@Nullable [] plane(ClientLevel level, EmbeddedEnvironment environment, EmbeddedEnvironment root,
                                Vec3i renderOrigin);
    }
    
    /** A far-half scope of one specific ship: cut only the pieces that ship owns. */
    record ShipFarHalf(ClientSubLevel ship, IPStraddleClientSessions.Session session) implements FarHalf {
        @Override
        public float@Nullable [] plane(ClientLevel level, EmbeddedEnvironment environment,
                                       EmbeddedEnvironment root, Vec3i renderOrigin) {
            if (!isOfShip(level, environment, ship)) {
                return null;
            }
            return IPStraddleRender.flywheelFarHalfPlane(session, renderOrigin);
        }
    }
    
    private IPFlywheelStraddleClip() {
    }
    
    /**
     * The {@code ipa_*} declarations: the uniform, the {@code ipa_shipClip} global and, for an
     * indirect-draw program, the plane buffer.
     */
    static String declarations(String src) {
        String decls = "uniform vec4 " + UNIFORM + ";\n" +
            "vec4 ipa_shipClip = " + "vec4(0.0, 0.0, 0.0, 1.0);\n";
        // Only indirect-draw programs index by draw.matrixIndex, so only they get the buffer; the
        // ifdef limits it to embedded builds.
        if (src.contains(INDIRECT_UNPACK)) {
            decls += "#ifdef FLW_EMBEDDED\n" +
                "layout(std430, binding = " + BUFFER_BINDING + ") restrict readonly buffer IpaShipClipBuffer {\n" +
                "    vec4 ipa_shipClips[];\n" +
                "};\n" +
                "#endif\n";
        }
        return decls;
    }
    
    /**
     * Sets {@code ipa_shipClip} from the uniform at the start of {@code void main()}, then splices one
     * plane writer: the per-draw buffer read after the indirect-draw matrix unpack, or the uniform
     * after the instancing path's model-matrix assignment.
     */
    static String patchMain(String src) {
        int mainStart = src.indexOf(MAIN_START);
        if (mainStart >= 0) {
            int insertAt = mainStart + MAIN_START.length();
            src = src.substring(0, insertAt) + "\n    ipa_shipClip = " + UNIFORM + ";" + src.substring(insertAt);
        }
        int unpack = src.indexOf(INDIRECT_UNPACK);
        if (unpack >= 0) {
            // Inserts after the semicolon ending the unpack statement, so the buffer read follows
            // the matrix unpack.
            int insertAt = src.indexOf(';', unpack) + 1;
            src = src.substring(0, insertAt) +
                "\n    ipa_shipClip = ipa_shipClips[draw.matrixIndex];" +
                src.substring(insertAt);
        } else {
            // Instancing programs have no matrix index, so they reuse the per-pass uniform after
            // the model matrix is set.
            int instancing = src.indexOf(INSTANCING_MATRIX);
            if (instancing >= 0) {
                int insertAt = instancing + INSTANCING_MATRIX.length();
                src = src.substring(0, insertAt) +
                    "\n    ipa_shipClip = " + UNIFORM + ";" +
                    src.substring(insertAt);
            }
        }
        return src;
    }
    
    /** Tracks an embedded environment when it is flushed. */
    public static void onFlush(EmbeddedEnvironment environment) {
        ENVIRONMENTS.add(environment);
    }
    
    /** Uploads the per-pass plane of {@code environment} for its draw. */
    public static void onSetupDraw(EmbeddedEnvironment environment, GlProgram program) {
        // Also tracked here so an environment drawn without a flush is still seen by the next
        // beginPass.
        ENVIRONMENTS.add(environment);
        if (enabled) {
            // Inside a far-half scope unlisted environments are rejected; otherwise they are left
            // uncut.
            upload(program, PASS_PLANES.getOrDefault(environment, farHalf != null ? REJECT : NEUTRAL));
        }
    }
    
    /**
     * Uploads the pass default plane for a draw not tied to an embedded environment.
     */
    public static void onGlobalSetupDraw(GlProgram program) {
        if (enabled) {
            upload(program, farHalf != null ? REJECT : NEUTRAL);
        }
    }
    
    /** Whether a far-half scope is active. */
    public static boolean isFarHalfPass() {
        return farHalf != null;
    }
    
    static void beginFarHalf(FarHalf far) {
        farHalf = far;
    }
    
    static void endFarHalf() {
        farHalf = null;
    }
    
    /** Collects the planes of this pass and, if any apply, uploads them and enables the clip distance. */
    public static void beginPass(RenderContext context) {
        // Reset first so a failure or early return leaves clipping off for this pass.
        PASS_PLANES.clear();
        enabled = false;
        IPCreateCrossingTrace.beginPass(context.level(), farHalf != null);
        try {
            VisualizationManagerImpl manager = VisualizationManagerImpl.get(context.level());
            if (manager == null) {
                return;
            }
            EngineImpl engine = manager.getEngineImpl();
            Vec3i renderOrigin = engine.renderOrigin();
            int maxIndex = -1;
            // Read once so the whole pass uses one scope, even if it changes meanwhile.
            FarHalf far = farHalf;
            List<EmbeddedEnvironment> environments;
            synchronized (ENVIRONMENTS) {
                // Iterates a snapshot so concurrent flushes cannot break the loop.
                environments = List.copyOf(ENVIRONMENTS);
            }
            for (EmbeddedEnvironment environment : environments) {
                IPEmbeddedEnvironmentAccessor access = (IPEmbeddedEnvironmentAccessor) environment;
                // Deleted environments and those of another engine would write stale slots.
                if (environment.isDeleted() || access.ip_getEngine() != engine) {
                    continue;
                }
                maxIndex = Math.max(maxIndex, environment.matrixIndex);
                EmbeddedEnvironment root = root(environment);
                float[] plane;
                if (far != null) {
                    plane = far.plane(context.level(), environment, root, renderOrigin);
                } else {
                    // the carriage plane first, the Sable straddle plane as fallback
                    plane = IPCreateCarriageCrossingClient.flywheelPlane(environment, root, renderOrigin);
                    if (plane == null && SABLE) {
                        plane = IPStraddleRender.flywheelPlane(context.level(), root.renderOrigin(), renderOrigin);
                    }
                }
                if (plane != null) {
                    PASS_PLANES.put(environment, plane);
                }
            }
            // Outside a far-half scope, nothing to cut means no buffer and no clip distance.
            if (PASS_PLANES.isEmpty() && far == null) {
                return; // nothing to cut
            }
            float[] fill = far != null ? REJECT : NEUTRAL;
            // One vec4 per matrix index, at least one slot; e.g. maxIndex 2 gives 12 floats,
            // indices 0 to 2.
            float[] data = new float[Math.max(1, maxIndex + 1) * 4];
            for (int i = 0; i < data.length; i += 4) {
                System.arraycopy(fill, 0, data, i, 4);
            }
            for (Map.Entry<EmbeddedEnvironment, float[]> entry : PASS_PLANES.entrySet()) {
                int index = entry.getKey().matrixIndex;
                // Negative indices are skipped, leaving those draws at the fill plane.
                if (index >= 0 && index <= maxIndex) {
                    System.arraycopy(entry.getValue(), 0, data, index * 4, 4);
                }
            }
            if (buffer == 0) {
                buffer = GL15.glGenBuffers();
            }
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, GL15.GL_STREAM_DRAW);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BUFFER_BINDING, buffer);
            // gl_ClipDistance[1] carries the ship plane; endPass disables it again
            GL11.glEnable(GL30.GL_CLIP_DISTANCE1);
            enabled = true;
            if (!logged) {
                logged = true;
                LOGGER.debug("[IPStraddle] cutting Flywheel parts of straddling ships");
            }
        } catch (Throwable t) {
            PASS_PLANES.clear();
            if (!logged) {
                logged = true;
                LOGGER.warn("[IPStraddle] could not cut Flywheel parts of straddling ships: {}", t.toString());
            }
        }
    }
    
    public static void endPass() {
        // Only disables the clip distance this class enabled.
        if (enabled) {
            enabled = false;
            GL11.glDisable(GL30.GL_CLIP_DISTANCE1);
        }
        PASS_PLANES.clear();
    }
    
    /**
     * Does this embedded visualization render one of {@code ship}'s pieces? Checks whether the root's
     * render origin lies in that ship's plot.
     */
    static boolean isOfShip(ClientLevel level, EmbeddedEnvironment environment, ClientSubLevel ship) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        // The plot is found from the chunk holding the root's render origin.
        LevelPlot plot = container.getPlot(new ChunkPos(new BlockPos(rootOrigin(environment))));
        return plot != null && plot.getSubLevel() == ship;
    }
    
    /** The render origin of the root {@code environment} descends from (itself when it has no parent). */
    private static Vec3i rootOrigin(EmbeddedEnvironment environment) {
        return root(environment).renderOrigin();
    }
    
    private static EmbeddedEnvironment root(EmbeddedEnvironment environment) {
        EmbeddedEnvironment root = environment;
        // Stops after 16 steps, so a longer or cyclic chain yields an intermediate ancestor.
        for (int depth = 0; depth < 16; depth++) { // a defensive bound on the parent chain
            @Nullable EmbeddedEnvironment parent = ((IPEmbeddedEnvironmentAccessor) root).ip_getParent();
            if (parent == null) {
                break;
            }
            root = parent;
        }
        return root;
    }
    
    private static void upload(GlProgram program, float[] plane) {
        int location = program.getUniformLocation(UNIFORM);
        // Programs without the uniform report a negative location and are skipped.
        if (location >= 0) {
            GL20.glUniform4f(location, plane[0], plane[1], plane[2], plane[3]);
        }
    }
}
