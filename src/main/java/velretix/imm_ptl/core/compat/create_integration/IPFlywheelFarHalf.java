package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Draws the far halves of Flywheel parts of another level (the sub level of a Sable ship, or a carriage through
 * {@link IPCreateCarriageCrossingClient}) in the rendered level: the Flywheel render dispatcher of the source level
 * is run with a context rotated by the portal and a camera mapped into the source level.
 */
public final class IPFlywheelFarHalf {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final String TAG = "[IPStraddle] ";
    
    /**
     * Ship far halves are drawn only when the sable mod is loaded.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    
    /**
     * Set while a far half is drawn, so that the drawing does not recurse into the far halves again.
     */
    private static boolean drawing;
    
    /**
     * Set on the first failure and never cleared, which turns all far halves off for the rest of
     * the session.
     */
    private static boolean failed;
    
    private static boolean logged;
    private static boolean missingLogged;
    private static boolean drawn;
    
    /**
     * The frame index of the last {@code onStartLevelRender} of each level.
     */
    private static final Map<ClientLevel, Integer> STARTED = new WeakHashMap<>();
    
    private IPFlywheelFarHalf() {
    }
    
    public static boolean isDrawing() {
        return drawing;
    }
    
    /**
     * Records that the render of the level started in this frame.
     */
    public static void onStartLevelRender(RenderContext context) {
        STARTED.put(context.level(), RenderStates.frameIndex);
        IPCreateCarriageCrossingClient.onFrameStart();
    }
    
    /**
     * Draws the far halves of the ships and of the carriages after the entities of the rendered level.
     */
    public static void afterEntities(RenderContext context) {
        if (drawing || failed) {
            return;
        }
        if (SABLE && !IPStraddleClientSessions.isEmpty()) {
            drawShips(context);
        }
        // A failure while drawing ships also skips the carriages for this frame.
        if (failed) {
            // drawing the ships failed
            return;
        }
        IPCreateCarriageCrossingClient.drawFarHalves(context);
    }
    
    /**
     * The far halves of the sub levels of the ships in other dimensions.
     */
    private static void drawShips(RenderContext context) {
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessionsInto(
            context.level().dimension()
        );
        for (IPStraddleClientSessions.Session session : sessions) {
            // A ship already in the rendered dimension is drawn normally, not as a far half.
            if (session.shipDim().equals(context.level().dimension())) {
                continue;
            }
            ClientSubLevel ship = IPStraddleRender.shipOf(session);
            if (ship == null || !(ship.getLevel() instanceof ClientLevel shipLevel)) {
                continue;
            }
            Quaterniondc q = session.isometry().rotation();
            Quaternionf rotation = new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w());
            // The camera is mapped into the ship's frame, so the source level sees it where it
            // would stand there.
            Vec3 cameraPos = session.isometry().unmapPoint(context.camera().getPosition());
            if (!IPFlywheelFarHalf.draw(
                context, shipLevel, rotation, cameraPos, new IPFlywheelStraddleClip.ShipFarHalf(ship, session)
            )) {
                // drawing failed, do not try the other ships
                return;
            }
        }
    }
    
    static boolean draw(
        RenderContext context, ClientLevel sourceLevel, Quaternionf rotation, Vec3 cameraPos,
        IPFlywheelStraddleClip.FarHalf farHalf
    ) {
        if (drawing || failed) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel rendered = minecraft.level;
        // Flywheel reads Minecraft's level during the draw, so it is switched to the source level
        // and always restored in finally.
        minecraft.level = sourceLevel;
        try {
            VisualizationManagerImpl manager = VisualizationManagerImpl.get(sourceLevel);
            if (manager != null) {
                IPFlywheelFarHalf.draw(context, sourceLevel, manager, rotation, cameraPos, farHalf);
            }
            else if (!missingLogged) {
                missingLogged = true;
                LOGGER.info(
                    TAG + "no Flywheel visualization for {}: far half of Flywheel parts not drawn",
                    sourceLevel.dimension().location()
                );
            }
            // Still true when the level has no visualization, so the other ships are tried.
            return true;
        }
        catch (Throwable t) {
            failed = true;
            LOGGER.warn(TAG + "cannot draw the far half of Flywheel parts; turned off for this session", t);
            return false;
        }
        finally {
            minecraft.level = rendered;
            // Uniforms are only restored when a draw set them for the source level.
            if (drawn) {
                drawn = false;
                // restore the Flywheel uniforms for the rendered context
                Uniforms.update(context);
            }
        }
    }
    
    private static void draw(
        RenderContext context, ClientLevel sourceLevel, VisualizationManagerImpl manager,
        Quaternionf rotation, Vec3 cameraPos, IPFlywheelStraddleClip.FarHalf farHalf
    ) {
        // the matrices of the rendered context, rotated by the portal
        Matrix4f modelView = new Matrix4f(context.modelView()).rotate(rotation);
        // The view projection is built from the rotated model view, so both agree with the portal
        // rotation.
        Matrix4f viewProjection = new Matrix4f(context.projection()).mul(modelView);
        
        // The inverse rotation takes the look direction from the rendered level into the source
        // level.
        Vector3f look = rotation.transformInverse(new Vector3f(context.camera().getLookVector()));
        LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(sourceLevel.dimension());
        RenderContext sourceContext = new FarHalfContext(
            renderer != null ? renderer : context.renderer(),
            sourceLevel, context.buffers(),
            modelView, context.projection(), viewProjection,
            new FarHalfCamera(cameraPos, look),
            context.partialTick()
        );
        
        // While a portal is rendered, the far half is clipped by the plane of that portal
        float[] portalPlane = IPFlywheelPortalClip.noClipping();
        boolean clipPortal = false;
        if (PortalRendering.isRendering()) {
            double[] equation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            if (equation != null) {
                // the plane normal rotated into the frame of the source level
                Vector3f n = rotation.transformInverse(
                    new Vector3f((float) equation[0], (float) equation[1], (float) equation[2])
                );
                // Only the normal is rotated; the plane offset is taken unchanged.
                portalPlane = new float[]{n.x, n.y, n.z, (float) equation[3]};
                clipPortal = true;
            }
        }
        // glEnable/glDisable do not nest, do not touch a state which is already on
        boolean clipPortalWasOn = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        
        // The flag stops recursion into far halves while Flywheel draws; it is cleared in finally.
        drawing = true;
        drawn = true;
        IPFlywheelPortalClip.farHalfOverride = portalPlane;
        try {
            if (clipPortal && !clipPortalWasOn) {
                GL11.glEnable(GL11.GL_CLIP_PLANE0);
            }
            Integer started = STARTED.get(sourceLevel);
            // Flywheel's frame setup for the source level runs at most once per frame; a start
            // recorded for this frame is reused.
            if (started == null || started != RenderStates.frameIndex) {
                // the render of the source level was not started in this frame
                manager.renderDispatcher().onStartLevelRender(sourceContext);
            }
            IPFlywheelStraddleClip.beginFarHalf(farHalf);
            manager.renderDispatcher().afterEntities(sourceContext);
        }
        finally {
            IPFlywheelStraddleClip.endFarHalf();
            IPFlywheelPortalClip.farHalfOverride = null;
            drawing = false;
            // The clip plane is only turned off when this method turned it on.
            if (clipPortal && !clipPortalWasOn) {
                GL11.glDisable(GL11.GL_CLIP_PLANE0);
            }
        }
        if (!logged) {
            logged = true;
            LOGGER.info(TAG + "drawing far halves of Flywheel parts through portals");
        }
    }
    
    /**
     * A camera at the mapped position, looking along the mapped direction.
     */
    private static final class FarHalfCamera extends Camera {
        FarHalfCamera(Vec3 position, Vector3f look) {
            setPosition(position);
            // Yaw from atan2(-x, z) and pitch from asin(-y) give Minecraft's angles, e.g. a look
            // of (0, 0, 1) gives yaw 0 and pitch 0; the clamp keeps rounding from making asin
            // return NaN.
            setRotation(
                (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) Math.toDegrees(Math.asin(Mth.clamp(-look.y, -1, 1)))
            );
        }
    }
    
    private record FarHalfContext(
        LevelRenderer renderer, ClientLevel level, RenderBuffers buffers,
        Matrix4fc modelView, Matrix4fc projection, Matrix4fc viewProjection,
        Camera camera, float partialTick
    ) implements RenderContext {
    }
}
