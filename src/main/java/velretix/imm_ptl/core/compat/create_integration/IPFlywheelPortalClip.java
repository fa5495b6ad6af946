package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Patches Flywheel's vertex source so IP's front clipping-plane equation ({@link FrontClipping}) is
 * written to {@code gl_ClipDistance[0]}, and the straddling-ship plane of {@link IPFlywheelStraddleClip}
 * to {@code gl_ClipDistance[1]}. The plane fed per pass comes from {@link #activePlane}, or
 * {@link #noClipping} when there is none.
 */
public final class IPFlywheelPortalClip {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * vec4 {@code (normal.xyz, D)}; {@code distance = dot(vertex - cameraPos, normal) + D}.
     */
    public static final String UNIFORM = "iportal_ClippingEquation";
    
    private static final String POSITION_LINE = "gl_Position = flw_viewProjection * flw_vertexPos;";
    private static final String MAIN_SIGNATURE = "void _flw_main(";
    
    /**
     * A plane every vertex passes, which disables clipping.
     */
    private static final float[] NO_CLIPPING = {0, 0, 0, 1};
    
    /**
     * Each flag makes its debug message appear once per run, not once per program or pass.
     */
    private static boolean logged;
    private static boolean planeLogged;
    
    /**
     * When set, returned by {@link #activePlane} instead of IP's clipping equation.
     */
    static float@Nullable [] farHalfOverride;
    
    private IPFlywheelPortalClip() {
    }
    
    /**
     * Rewrites Flywheel's vertex {@code source} to inject the clip planes into {@code
     * gl_ClipDistance}. Returns the source unchanged when the {@link #MAIN_SIGNATURE} or
     * {@link #POSITION_LINE} anchor is missing or out of order.
     */
    public static CharSequence patchVertexSource(@Nullable CharSequence source) {
        if (source == null) {
            return null;
        }
        String src = source.toString();
        int mainIdx = src.indexOf(MAIN_SIGNATURE);
        int posIdx = src.indexOf(POSITION_LINE);
        // The uniform declarations must precede main, so the main signature has to come first; a
        // position line before it, or none at all, leaves the source untouched.
        if (mainIdx < 0 || posIdx < mainIdx) {
            return source;
        }
        // Keeps the original position write and appends both clip-distance writes after it, so
        // each vertex gets its clip distances in the same pass that sets its position.
        String injection = POSITION_LINE + "\n    gl_ClipDistance[0] = dot(flw_vertexPos.xyz - flw_cameraPos, " + UNIFORM + ".xyz) + " + UNIFORM + ".w;" +
            // the straddling-ship plane (ipa_shipClip, set in main): see IPFlywheelStraddleClip
            "\n    gl_ClipDistance[1] = dot(flw_vertexPos.xyz, ipa_shipClip.xyz) + ipa_shipClip.w;";
        // Splices declarations just before the main signature, then re-emits the body up to the
        // position line with the injection in its place.
        String injected =
            src.substring(0, mainIdx) +
                "uniform vec4 " + UNIFORM + ";\n" +
                // declares the straddling-ship plane and its uniform/buffer
                IPFlywheelStraddleClip.declarations(src) +
                "\n" +
                src.substring(mainIdx, posIdx) +
                injection + src.substring(posIdx + POSITION_LINE.length());
        // Runs after the splice so the straddle patch sees the final text, including the
        // declarations added above.
        injected = IPFlywheelStraddleClip.patchMain(injected);
        if (!logged) {
            logged = true;
            LOGGER.debug("[IPFlywheelPortalClip] patching Flywheel vertex programs with IP's front clipping plane");
        }
        return injected;
    }
    
    /**
     * The plane fed to a Flywheel program on the current pass: the {@link #farHalfOverride override}
     * if set, else IP's clipping equation in a portal pass with front clipping enabled, else {@code null}.
     */
    public static float@Nullable [] activePlane() {
        // The override wins even outside a portal pass or with front clipping off.
        if (farHalfOverride != null) {
            return farHalfOverride;
        }
        if (!PortalRendering.isRendering() || !FrontClipping.isClippingEnabled) {
            return null;
        }
        double[] eq = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        // Anything other than a four-component equation is treated as no plane, not as a partial
        // one.
        if (eq == null || eq.length != 4) {
            return null;
        }
        if (!planeLogged) {
            planeLogged = true;
            LOGGER.debug("[IPFlywheelPortalClip] feeding IP's clip plane to a Flywheel program in a portal pass");
        }
        // A fresh array each call, narrowed to float for a vec4 uniform.
        return new float[]{(float) eq[0], (float) eq[1], (float) eq[2], (float) eq[3]};
    }
    
    /**
     * The plane that disables clipping.
     */
    public static float[] noClipping() {
        return NO_CLIPPING;
    }
}
