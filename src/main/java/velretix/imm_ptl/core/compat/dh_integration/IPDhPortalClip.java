package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.core.util.math.DhMat4f;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Clips Distant Horizons' LODs at the clipping plane of the portal being rendered.
 * <p>
 * DH's vertex shaders are patched to write {@code gl_ClipDistance[0]}: the terrain shader against
 * the plane in world space, the generic shaders against the plane in clip space. Other DH shaders
 * are handed to {@link IPDhPortalDrawnChunks}.
 */
public final class IPDhPortalClip {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The uniform the injected clip distance reads, in IP's normal world coordinates.
     */
    public static final String WORLD_UNIFORM = "iportal_ClippingEquation";

    /**
     * The same plane, transformed into the clip space the generic shaders write their
     * {@code gl_ClipDistance[0]} in.
     */
    public static final String CLIP_SPACE_UNIFORM = "iportal_ClipSpaceClippingEquation";

    private static final String TERRAIN_VERT = "shaders/terrain/gl/vert.vert";
    private static final String GENERIC_INSTANCED_VERT = "shaders/generic/gl/instanced/vert.vert";
    private static final String GENERIC_DIRECT_VERT = "shaders/generic/gl/direct/vert.vert";

    /**
     * A plane that clips nothing.
     */
    private static final float[] NO_CLIPPING = new float[]{0, 0, 0, 1};

    /**
     * Marks a uniform location that has not been looked up yet.
     */
    public static final int UNRESOLVED = -2;

    private IPDhPortalClip() {
    }

    /**
     * Returns {@code source} patched for portal clipping.
     *
     * @param path   the shader's path
     * @param source the shader source
     * @return the source that the shader is created from; the same string for any shader this
     * doesn't apply to
     */
    public static String patchShaderSource(@Nullable String path, @Nullable String source) {
        if (path == null || source == null || !IPDhPortalView.ENABLED) {
            return source;
        }
        // Normalized so Windows-style separators still match the suffixes below.
        String normalized = path.replace('\\', '/');
        try {
            if (normalized.endsWith(TERRAIN_VERT)) {
                // World-space plane dotted with the vertex's world position; positive distances
                // are kept.
                return insertClipping(path, source, WORLD_UNIFORM,
                    "gl_ClipDistance[0] = dot(vertexWorldPos, " + WORLD_UNIFORM + ".xyz) + "
                        + WORLD_UNIFORM + ".w;");
            }
            if (normalized.endsWith(GENERIC_INSTANCED_VERT) || normalized.endsWith(GENERIC_DIRECT_VERT)) {
                return insertClipping(path, source, CLIP_SPACE_UNIFORM,
                    "gl_ClipDistance[0] = dot(gl_Position, " + CLIP_SPACE_UNIFORM + ");");
            }
            // Null means the shader matched but could not be patched; the same instance means it
            // does not apply.
            String cut = IPDhPortalDrawnChunks.patchTerrainFragment(normalized, source);
            if (cut == null) {
                LOGGER.warn(
                    "[IPDhPortalClip] DH shader {} has an unexpected layout; LODs in portal views use the distance clip",
                    path);
                return source;
            }
            // Reference comparison is deliberate: an unchanged source is returned as the same
            // string.
            if (cut == source) {
                return source;
            }
            LOGGER.debug("[IPDhPortalClip] patched DH shader {} with the drawn-chunk cut", path);
            return cut;
        }
        catch (Throwable t) {
            LOGGER.warn("[IPDhPortalClip] could not patch DH shader {}: {}", path, t.toString());
            return source;
        }
    }

    private static String insertClipping(String path, String source, String uniform, String clipLine) {
        int mainIndex = source.indexOf("void main");
        // Assumes main is the last function, so its closing brace is the last brace in the file.
        int lastBrace = source.lastIndexOf('}');
        if (mainIndex < 0 || lastBrace < mainIndex) {
            LOGGER.warn("[IPDhPortalClip] DH shader {} has an unexpected layout; portal clipping not applied to it", path);
            return source;
        }
        // The uniform is declared just before main, and the clip line is appended as main's last
        // statement so it sees the final gl_Position.
        String patched = source.substring(0, mainIndex)
            + "uniform vec4 " + uniform + ";\n\n"
            + source.substring(mainIndex, lastBrace)
            + "    " + clipLine + "\n"
            + source.substring(lastBrace);
        LOGGER.debug("[IPDhPortalClip] patched DH shader {} with IP's front clipping plane", path);
        return patched;
    }

    /**
     * The plane of the portal currently being drawn, in IP's normal world coordinates.
     *
     * @return plane equation, or {@code null} when nothing should clip DH's LODs
     */
    private static double @Nullable [] activeWorldPlane() {
        if (!IPDhPortalView.ENABLED || !PortalRendering.isRendering() || !FrontClipping.isClippingEnabled) {
            return null;
        }
        double[] equation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        if (equation == null || equation.length != 4) {
            return null;
        }
        return equation;
    }

    /**
     * @return the world space plane as a uniform value, or a plane that clips nothing
     */
    public static float[] worldPlane() {
        double[] equation = activeWorldPlane();
        if (equation == null) {
            return NO_CLIPPING;
        }
        // Narrowed to float for glUniform4f; precision is lost for very large coordinates.
        return new float[]{(float) equation[0], (float) equation[1], (float) equation[2], (float) equation[3]};
    }

    /**
     * Transforms the active plane into DH's clip space with the inverse transpose of
     * projection * modelView.
     *
     * @return the clip space plane, or a plane that clips nothing
     */
    public static float[] clipSpacePlane(@Nullable DhApiRenderParam renderParam) {
        double[] equation = activeWorldPlane();
        if (equation == null || renderParam == null
            || renderParam.dhProjectionMatrix == null || renderParam.dhModelViewMatrix == null) {
            return NO_CLIPPING;
        }
        Matrix4f projectionModelView = DhMat4f.createJomlMatrix(renderParam.dhProjectionMatrix)
            .mul(DhMat4f.createJomlMatrix(renderParam.dhModelViewMatrix));
        Vector4f clipSpacePlane = new Vector4f(
            (float) equation[0], (float) equation[1], (float) equation[2], (float) equation[3]
        );
        // Planes transform by the inverse transpose, so dot(plane, position) gives the same value
        // in both spaces.
        projectionModelView.invert().transpose().transform(clipSpacePlane);
        return new float[]{clipSpacePlane.x, clipSpacePlane.y, clipSpacePlane.z, clipSpacePlane.w};
    }

    /**
     * Sets a plane uniform, looking its location up when the cached one is {@link #UNRESOLVED}.
     *
     * @return the location to cache
     */
    public static int setPlaneUniform(int programId, int cachedLocation, String name, float[] plane) {
        int location = cachedLocation;
        // A location of -1 from GL is cached too, so a missing uniform is looked up only once per
        // program.
        if (location == UNRESOLVED) {
            location = GL20.glGetUniformLocation(programId, name);
            if (location < 0) {
                LOGGER.debug(
                    "[IPDhPortalClip] DH program {} has no {} uniform; portal clipping not applied to it",
                    programId, name);
            }
        }
        if (location >= 0) {
            GL20.glUniform4f(location, plane[0], plane[1], plane[2], plane[3]);
        }
        return location;
    }
}
