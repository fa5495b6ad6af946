/*
 * Tests the Distant Horizons integration by calling the DH mixins' private handlers through
 * reflection, the way the game's hooks would. It then checks the rewritten shader text, the clip
 * planes, the view position for each dimension and the generation guard. Most tests start the mod
 * through TestGame and build portals on the server's overworld. Global state that the handlers
 * read is set inside try blocks and put back in finally, so later tests see it unchanged: the
 * portal layer stack, the front clipping plane, the client level, the main camera and the mod
 * list.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.util.math.DhVec3d;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IMinecraftRenderWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_dh.MixinDhClientLevelModule_PortalViewPosition;
import velretix.imm_ptl.core.compat.mixin_dh.MixinDhGlShader_PortalClipSource;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalTrackedPortal;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;
import velretix.q_misc_util.my_util.Plane;

/** Distant Horizons in portal views, through the DH mixins' handlers as the game calls them and the joined listeners. */
class IPDhPortalsTest {
    /**
     * A minimal vertex source whose main ends the text with its closing brace. The endsWith checks
     * depend on the injected clip line landing just before that final brace.
     */
    private static final String VERT = "in vec3 vertexWorldPos;\nvoid main()\n{\n    gl_Position = vec4(vertexWorldPos, 1.0);\n}\n";
    /**
     * A minimal fragment source that declares both vertexWorldPos and vNormalIndex. A terrain
     * fragment source without these inputs is left alone, as the second test shows.
     */
    private static final String FRAG = "in vec3 vertexWorldPos;\nflat in uint vNormalIndex;\nout vec4 color;\nvoid main()\n{\n    color = vec4(1.0);\n}\n";

    /** What DH's GlShader.loadFile returns for the file once the mixin has run. */
    static String loadFile(String path, String source) throws Exception {
        // The handler is looked up by name and exact parameter types, so renaming it or changing
        // its signature makes this helper throw NoSuchMethodException rather than fail an
        // assertion.
        Method handler = MixinDhGlShader_PortalClipSource.class.getDeclaredMethod("ip_addPortalClipping", String.class, boolean.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // The callback is cancellable and already holds the source as its return value, so the
        // handler reads the file text from it and may replace it. If the handler leaves it alone,
        // the same String instance comes back, which the assertSame checks depend on.
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("loadFile", true, source);
        // Invoked with a null receiver, so the handler has to be static for this call to succeed.
        // The boolean argument is always false here.
        handler.invoke(null, path, false, cir);
        return cir.getReturnValue();
    }

    @Test
    void shaderSourcesGetThePortalClipPlane() throws Exception {
        TestGame.startMod();
        String terrain = loadFile("assets/distanthorizons/shaders/terrain/gl/vert.vert", VERT);
        // The uniform must be declared before main, because the line added inside main reads it.
        assertTrue(terrain.indexOf("uniform vec4 iportal_ClippingEquation;") < terrain.indexOf("void main"));
        // Terrain programs clip in world space: the plane's xyz is dotted with the world position
        // and w is added, as the last statement of main.
        assertTrue(terrain.endsWith("    gl_ClipDistance[0] = dot(vertexWorldPos, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;\n}\n"), terrain);
        // Windows separators still match.
        String generic = loadFile("shaders\\generic\\gl\\instanced\\vert.vert", VERT);
        // The generic programs, both instanced and direct, instead get a separate clip-space
        // uniform that is dotted with the whole of gl_Position.
        assertTrue(generic.contains("uniform vec4 iportal_ClipSpaceClippingEquation;"));
        assertTrue(generic.endsWith("    gl_ClipDistance[0] = dot(gl_Position, iportal_ClipSpaceClippingEquation);\n}\n"), generic);
        assertTrue(loadFile("shaders/generic/gl/direct/vert.vert", VERT).contains("iportal_ClipSpaceClippingEquation);"));
        // Other shaders, and a terrain shader without main, are left as they are.
        assertSame(VERT, loadFile("shaders/fog/vert.vert", VERT));
        String noMain = "in vec3 vertexWorldPos;\n";
        assertSame(noMain, loadFile("shaders/terrain/gl/vert.vert", noMain));

        // The planes the two programs get: none outside portals; in a portal, the front clipping plane, in clip space
        // for the generic programs (the same distance for every point).
        assertArrayEquals(new float[]{0, 0, 0, 1}, IPDhPortalClip.worldPlane());
        MinecraftServer server = TestGame.server();
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(10, 70, 10));
        // Non-trivial projection and model-view matrices, so the clip-space check exercises a
        // perspective divide setup and a rotated, translated view together.
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 1000f);
        Matrix4f modelView = new Matrix4f().rotateY(0.4f).translate(1, -2, 3);
        PortalRendering.pushPortalLayer(portal);
        try {
            // Sets the active plane through (10,70,10) with normal -z. The next line reads it back
            // before the model-view is applied, and the world plane must equal exactly that
            // equation.
            FrontClipping.setupInnerClipping(new Plane(new Vec3(10, 70, 10), new Vec3(0, 0, -1)), modelView, 0);
            double[] equation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            float[] world = IPDhPortalClip.worldPlane();
            assertArrayEquals(new float[]{(float) equation[0], (float) equation[1], (float) equation[2], (float) equation[3]}, world);
            // rowMajor transposes the column-major JOML matrices before they are handed to
            // DhApiRenderParam.
            float[] clip = IPDhPortalClip.clipSpacePlane(new DhApiRenderParam(rowMajor(projection), rowMajor(modelView)));
            Vector4f point = new Vector4f(3, -1, -7, 1);
            Vector4f clipPoint = new Matrix4f(projection).mul(modelView).transform(new Vector4f(point));
            // The clip plane is checked by invariance rather than by its components. For the
            // sample point, world·point must equal clip·(projection·modelView·point) within 1e-3,
            // which holds when the clip plane is the world plane times the inverse transpose of
            // projection·modelView.
            assertEquals(new Vector4f(world).dot(point), new Vector4f(clip).dot(clipPoint), 1e-3);
        }
        finally {
            // Clipping and the portal layer are global, so undoing them in finally keeps a failed
            // assertion from leaking into other tests.
            FrontClipping.disableClipping();
            PortalRendering.popPortalLayer();
        }
    }

    static DhApiMat4f rowMajor(Matrix4f matrix) {
        // Copies first, because JOML's transpose changes the matrix in place. get writes
        // column-major order, and after the transpose that order lists the original rows.
        return new DhApiMat4f(new Matrix4f(matrix).transpose().get(new float[16]));
    }

    @Test
    void terrainFragmentGetsTheDrawnChunkCut() throws Exception {
        TestGame.startMod();
        String cut = loadFile("shaders/terrain/gl/frag.frag", FRAG);
        int main = cut.indexOf("void main");
        // The uniforms are searched backwards from main's position, so only declarations placed
        // before main count.
        assertTrue(cut.lastIndexOf("uniform uint iportal_DhDrawnChunks[162];", main) > 0, cut);
        assertTrue(cut.lastIndexOf("uniform vec2 iportal_DhCutCamera;", main) > 0);
        // The cut opens main's body and reads the 72-chunk-wide mask.
        assertTrue(cut.indexOf("if (iportal_DhCutDrawnChunks)") > cut.indexOf('{', main));
        // The bit index is row times 72 plus column; for example, cell (3,2) maps to bit 2·72+3 =
        // 147.
        assertTrue(cut.contains("int ip_bit = ip_cell.y * 72 + ip_cell.x;") && cut.contains("discard;"));
        // A terrain fragment shader without DH's inputs keeps its source.
        String other = "out vec4 color;\nvoid main()\n{\n}\n";
        // assertSame shows the handler handed back the original source unchanged.
        assertSame(other, loadFile("shaders/terrain/gl/frag.frag", other));
        // The occlusion capture is bound to DH's event bus on the client start.
        assertTrue(DhApi.events.getHandlers(DhApiBeforeApplyShaderRenderEvent.class).stream().anyMatch(h -> h instanceof IPDhLodOcclusionCapture));
    }

    @Test
    void viewPositionFollowsThePortalChainIntoAnotherDimension() throws Exception {
        MinecraftServer server = TestGame.server();
        Minecraft client = Minecraft.getInstance();
        ClientLevel overworld = new ClientLevel(Level.OVERWORLD, 8, client.levelRenderer);
        ClientLevel nether = new ClientLevel(Level.NETHER, 8, new LevelRenderer(client));
        client.setLevel(overworld);
        client.player = new LocalPlayer(overworld, "Steve");
        // The player and the main camera both sit at (3,66,8) in the overworld, and the chain of
        // view positions starts from this camera.
        client.player.setPos(new Vec3(3, 66, 8));
        client.gameRenderer.getMainCamera().setup(overworld, client.player, false, false, 1);
        try {
            Portal toNether = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 40.5, 0.5));
            Portal back = TestGame.portal(server.overworld(), new Vec3(200.5, 65.5, 0.5), new Vec3(0.5, 65.5, 0.5));
            // back is pointed explicitly at the overworld, so its chain leads into the camera's
            // own dimension.
            back.setDestination(Level.OVERWORLD, new Vec3(0.5, 65.5, 0.5));
            // A frame that renders through both portals, then the next frame starts.
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
            // A push and pop stands for rendering through that portal in the current frame. The
            // positions are asserted after the second PreGameRenderEvent, which closes the frame
            // in which both portals were rendered.
            PortalRendering.pushPortalLayer(toNether);
            PortalRendering.popPortalLayer();
            PortalRendering.pushPortalLayer(back);
            PortalRendering.popPortalLayer();
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());

            // The expected value comes from the portal's own transform applied to the camera
            // position, not from hard-coded coordinates.
            Vec3 expected = toNether.transformPoint(new Vec3(3, 66, 8));
            assertEquals(expected, IPDhPortalView.viewPositionIn(Level.NETHER));
            // A chain back into the camera's own dimension gives it no view position.
            assertEquals(null, IPDhPortalView.viewPositionIn(Level.OVERWORLD));

            // DH's level of the nether ticks around that position; the player's own level keeps the camera's.
            MixinDhClientLevelModule_PortalViewPosition module = new MixinDhClientLevelModule_PortalViewPosition();
            // The module's clientLevel field is set directly, so the redirect can be tried against
            // either dimension without building a real DH level.
            Field clientLevel = MixinDhClientLevelModule_PortalViewPosition.class.getDeclaredField("clientLevel");
            clientLevel.setAccessible(true);
            Method cameraRedirect = MixinDhClientLevelModule_PortalViewPosition.class.getDeclaredMethod("ip_cameraPositionForThisLevel", IMinecraftRenderWrapper.class);
            cameraRedirect.setAccessible(true);
            // A stub render wrapper that reports the camera at (3,66,8), the same point as the
            // player.
            IMinecraftRenderWrapper render = () -> new DhVec3d(3, 66, 8);
            // IDhClientLevel is supplied as a lambda that returns the DH wrapper of the nether
            // client level.
            clientLevel.set(module, (IDhClientLevel) () -> ClientLevelWrapper_neoforge.getWrapper(nether));
            DhVec3d netherView = (DhVec3d) cameraRedirect.invoke(module, render);
            assertEquals(expected, new Vec3(netherView.x, netherView.y, netherView.z));
            clientLevel.set(module, (IDhClientLevel) () -> ClientLevelWrapper_neoforge.getWrapper(overworld));
            // For the overworld the redirect passes the camera through, so x stays at 3.
            assertEquals(3, ((DhVec3d) cameraRedirect.invoke(module, render)).x);

            // Once the portal is gone the chain is broken and the last position is kept.
            client.player.setPos(new Vec3(50, 66, 8));
            // The camera is moved to x=50 and set up again. If the view position were recomputed,
            // it would now differ from expected, so the assertion below can tell kept from
            // recomputed.
            client.gameRenderer.getMainCamera().setup(overworld, client.player, false, false, 1);
            PortalRendering.pushPortalLayer(toNether);
            PortalRendering.popPortalLayer();
            toNether.discard();
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
            assertEquals(expected, IPDhPortalView.viewPositionIn(Level.NETHER));
        }
        finally {
            // Resets the shared camera and clears the client level so the next test starts without
            // either.
            client.gameRenderer.getMainCamera().reset();
            client.clearClientLevel(null);
        }
    }

    @Test
    void globalPortalIsDrawnOutToTheDimensionStackViewDistance() {
        TestGame.startMod();
        Minecraft client = Minecraft.getInstance();
        client.setLevel(new ClientLevel(Level.OVERWORLD, 8, client.levelRenderer));
        try {
            // Loads the nether client world, the destination of both portals below; finally undoes
            // this through cleanUp.
            ClientWorldLoader.getWorld(Level.NETHER);
            // 220 blocks in front of the camera: past the render range of 12 chunks, within the stack's 16.
            Vec3 origin = PortalRendering.getRenderingCameraPos().add(0, 0, -220);
            for (EntityType<? extends Portal> type : List.of(GlobalTrackedPortal.ENTITY_TYPE, Portal.ENTITY_TYPE)) {
                Portal portal = type.create(client.level);
                portal.setOriginPos(origin);
                portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
                portal.setDestination(Level.NETHER, Vec3.ZERO);
                // At the same distance the plain Portal is skipped while the GlobalTrackedPortal
                // is still drawn.
                assertEquals(type == Portal.ENTITY_TYPE, PortalRenderer.shouldSkipRenderingPortal(portal, () -> null));
            }
        }
        finally {
            ClientWorldLoader.cleanUp();
            client.clearClientLevel(null);
        }
    }

    @Test
    void generationIsTurnedOffOnlyWithC2me() throws Exception {
        TestGame.startMod();
        // A copy of the current mod list, which finally installs again.
        List<ModContainer> loaded = new ArrayList<>(ModList.get().getSortedMods());
        // The guard's cached result is set to null before each check, so the guard reads the mod
        // list as it is at that point.
        Field cached = IPDhGenGuard.class.getDeclaredField("c2mePresent");
        cached.setAccessible(true);
        try {
            cached.set(null, null);
            assertFalse(IPDhGenGuard.shouldForceDisable(Config.Common.WorldGenerator.enableDistantGeneration));

            List<ModContainer> withC2me = new ArrayList<>(loaded);
            // A bare container with the id c2me is enough for the guard to see the mod as loaded.
            withC2me.add(new ModContainer("c2me", IEventBus.create()));
            ModList.of(withC2me);
            cached.set(null, null);
            assertTrue(IPDhGenGuard.shouldForceDisable(Config.Common.WorldGenerator.enableDistantGeneration));
            // Both the common distant-generation entry and the server generation entry are forced
            // off.
            assertTrue(IPDhGenGuard.shouldForceDisable(Config.Server.enableServerGeneration));
            // Other entries keep their values.
            assertFalse(IPDhGenGuard.shouldForceDisable(Config.Client.Advanced.Debugging.lodOnlyMode));
            // The stored config is untouched.
            assertTrue(Config.Common.WorldGenerator.enableDistantGeneration.get());
        }
        finally {
            ModList.of(loaded);
            cached.set(null, null);
        }
    }
}
