/*
 * Tests Voxy inside portal views by calling the Voxy mixins' handlers directly through reflection,
 * with small test doubles standing in for the applied mixins. The first test swaps in a selector
 * whose creator records each viewport it makes. It checks that each portal at each layer gets its
 * own viewport, that the main view gets none, and that a viewport left idle is deleted. The second
 * test swaps Iris's static pipeline manager and the client's level renderer, restoring both in
 * finally. It checks that a Voxy pipeline whose data belongs to another dimension is refused a
 * draw and triggers a single rebuild for the client level's dimension on the next pre-render
 * event.
 */
package velretix.imm_ptl.core.compat.voxy_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.IrisVoxyRenderPipeline;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.ViewportSelector;
import me.cortex.voxy.client.iris.IGetIrisVoxyPipelineData;
import me.cortex.voxy.client.iris.IrisVoxyRenderPipelineData;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_voxy.IPVoxyIrisPipelineManagerAccessor;
import velretix.imm_ptl.core.compat.mixin_voxy.IPVoxyIrisRenderPipelineAccessor;
import velretix.imm_ptl.core.compat.mixin_voxy.IPVoxyViewportSelectorAccessor;
import velretix.imm_ptl.core.compat.mixin_voxy.MixinVoxyRenderSystem_PortalView;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/** Voxy in portal views, through the Voxy mixins' handlers as the game calls them. */
class IPVoxyPortalsTest {
    /**
     * Records its deletion so the test can tell which viewports were freed.
     */
    static final class TestViewport extends Viewport<TestViewport> {
        boolean deleted;

        @Override
        public void delete() {
            deleted = true;
        }
    }

    /** Voxy's selector with the accessor mixin applied. */
    static final class Selector extends ViewportSelector<TestViewport> implements IPVoxyViewportSelectorAccessor {
        /**
         * Kept in a field so the accessor can return the same creator given to the superclass.
         */
        final Supplier<TestViewport> creator;

        Selector(Supplier<TestViewport> creator) {
            super(creator);
            this.creator = creator;
        }

        @Override
        public Supplier<? extends Viewport<?>> ip_getCreator() {
            return creator;
        }
    }

    /**
     * Looks up a declared method and makes it callable, because the handlers are private.
     */
    static Method handler(Class<?> owner, String name, Class<?>... parameters) throws Exception {
        Method method = owner.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /** One of Voxy's draws: the viewport setup, then the viewport the draw uses. */
    static Object drawViewport(MixinVoxyRenderSystem_PortalView system) throws Exception {
        // Runs the setup handler first, then the handler that may supply the viewport, which is
        // the order of one draw. A return value left unset comes back as null.
        handler(MixinVoxyRenderSystem_PortalView.class, "ip_choosePortalViewport", CallbackInfoReturnable.class)
            .invoke(system, new CallbackInfoReturnable<>("setupViewport", true));
        CallbackInfoReturnable<Object> viewport = new CallbackInfoReturnable<>("getViewport", true);
        handler(MixinVoxyRenderSystem_PortalView.class, "ip_usePortalViewport", CallbackInfoReturnable.class).invoke(system, viewport);
        return viewport.getReturnValue();
    }

    @Test
    void oneViewportPerPortalAndLayerAndIdleOnesAreDropped() throws Exception {
        MinecraftServer server = TestGame.server();
        Portal a = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100, 70, 0));
        Portal b = TestGame.portal(server.overworld(), new Vec3(20.5, 65.5, 0.5), new Vec3(200, 70, 0));
        List<TestViewport> made = new ArrayList<>();
        MixinVoxyRenderSystem_PortalView system = new MixinVoxyRenderSystem_PortalView();
        // Replaces the mixin instance's selector so that each viewport it creates is recorded in
        // made.
        Field selector = MixinVoxyRenderSystem_PortalView.class.getDeclaredField("viewportSelector");
        selector.setAccessible(true);
        selector.set(system, new Selector(() -> {
            TestViewport viewport = new TestViewport();
            made.add(viewport);
            return viewport;
        }));

        // The frame counter is static, so the test sets it directly to control how idle each
        // viewport looks.
        RenderStates.frameIndex = 1000;
        assertEquals(null, drawViewport(system), "the main view keeps Voxy's own viewport");
        PortalRendering.pushPortalLayer(a);
        Object throughA = drawViewport(system);
        PortalRendering.pushPortalLayer(b);
        // Portal b pushed inside portal a is drawn at the second layer.
        Object throughBInA = drawViewport(system);
        PortalRendering.popPortalLayer();
        PortalRendering.popPortalLayer();
        PortalRendering.pushPortalLayer(b);
        // The same portal b, now at the first layer, needs its own viewport.
        Object throughB = drawViewport(system);
        PortalRendering.popPortalLayer();
        // Three draws through portals made three viewports; the main view made none.
        assertEquals(3, made.size());
        assertTrue(made.contains(throughA) && made.contains(throughBInA) && made.contains(throughB));
        assertNotSame(throughB, throughBInA, "the same portal at another layer has its own viewport");

        // Later frames reuse the portal's viewport; one unused for more than 600 frames is freed.
        RenderStates.frameIndex = 1300;
        PortalRendering.pushPortalLayer(a);
        assertSame(throughA, drawViewport(system));
        PortalRendering.popPortalLayer();
        RenderStates.frameIndex = 1601;
        // A draw in the main view at 1601 removes both viewports of b, idle for 601 frames, and
        // keeps A, idle for 301.
        drawViewport(system);
        assertTrue(((TestViewport) throughB).deleted && ((TestViewport) throughBInA).deleted);
        assertFalse(((TestViewport) throughA).deleted);
    }

    /** Iris's manager with the accessor mixin applied. */
    static final class Manager extends PipelineManager implements IPVoxyIrisPipelineManagerAccessor {
        /**
         * Maps each dimension id to its pipeline, as the accessor exposes it.
         */
        final Map<NamespacedId, WorldRenderingPipeline> pipelines = new HashMap<>();

        @Override
        public Map<NamespacedId, WorldRenderingPipeline> ip_getPipelinesPerDimension() {
            return pipelines;
        }
    }

    /** An Iris pipeline that carries Voxy data (Voxy's mixin on it applied). */
    record IrisPipeline(IrisVoxyRenderPipelineData data) implements WorldRenderingPipeline, IGetIrisVoxyPipelineData {
        @Override
        public IrisVoxyRenderPipelineData voxy$getPipelineData() {
            return data;
        }
    }

    /** Voxy's pipeline with the accessor mixin applied. */
    static final class VoxyPipeline extends IrisVoxyRenderPipeline implements IPVoxyIrisRenderPipelineAccessor {
        final IrisVoxyRenderPipelineData data;

        VoxyPipeline(IrisVoxyRenderPipelineData data) {
            super(data);
            this.data = data;
        }

        @Override
        public IrisVoxyRenderPipelineData ip_getData() {
            return data;
        }
    }

    /** A level renderer with Voxy's mixin applied: it can shut its Voxy renderer down and make a new one. */
    static final class VoxyLevelRenderer extends LevelRenderer implements IGetVoxyRenderSystem {
        final List<String> calls = new ArrayList<>();
        VoxyRenderSystem system = new VoxyRenderSystem(null, null);

        VoxyLevelRenderer() {
            super(Minecraft.getInstance());
        }

        @Override
        public VoxyRenderSystem voxy$getRenderSystem() {
            return system;
        }

        @Override
        public void voxy$shutdownRenderer() {
            calls.add("shutdown");
        }

        @Override
        public void voxy$createRenderer() {
            // Records the level reported at creation time, so the test can see which dimension the
            // rebuild was for.
            calls.add("create for " + IPVoxyPortalView.creationLevel().dimension().location());
        }
    }

    @Test
    void irisPipelineIsRebuiltForADimensionMismatchOnly() throws Exception {
        // Starts the mod so its event listeners are registered before the render events are
        // posted.
        TestGame.startMod();
        Minecraft client = Minecraft.getInstance();
        Field managerField = Iris.class.getDeclaredField("pipelineManager");
        managerField.setAccessible(true);
        Field rendererField = Minecraft.class.getDeclaredField("levelRenderer");
        rendererField.setAccessible(true);
        // The originals are kept so the finally block can put them back.
        Object originalManager = managerField.get(null);
        LevelRenderer originalRenderer = client.levelRenderer;
        Manager manager = new Manager();
        VoxyLevelRenderer renderer = new VoxyLevelRenderer();
        managerField.set(null, manager);
        rendererField.set(client, renderer);
        try {
            // The client is now in the nether, drawing through the swapped renderer.
            client.setLevel(new ClientLevel(Level.NETHER, 8, renderer));
            IrisVoxyRenderPipelineData overworldData = new IrisVoxyRenderPipelineData();
            IrisVoxyRenderPipelineData netherData = new IrisVoxyRenderPipelineData();
            // The overworld's pipeline is held under its plain namespaced id.
            manager.pipelines.put(new NamespacedId("minecraft", "overworld"), new IrisPipeline(overworldData));
            // Without a pack listing the nether, Iris holds its pipeline under the nether's id.
            manager.pipelines.put(DimensionId.NETHER, new IrisPipeline(netherData));

            // Voxy's renderer of the nether drawing with the overworld's pipeline skips the draw and is rebuilt before
            // the next frame, for the nether.
            AbstractRenderPipeline wrong = new VoxyPipeline(overworldData);
            // The pipeline's data belongs to the overworld entry while the client is in the
            // nether, so the draw is skipped.
            assertFalse(IPVoxyIrisPipelines.checkBeforeDraw(wrong));
            // The pre-render event carries out the rebuild: first a shutdown, then a create while
            // the client level is the nether.
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
            assertEquals(List.of("shutdown", "create for minecraft:the_nether"), renderer.calls);
            // A rebuild that still has the wrong pipeline is not repeated, and that pipeline does not draw.
            assertFalse(IPVoxyIrisPipelines.checkBeforeDraw(wrong));
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
            // Still two calls, so the second mismatch did not cause another rebuild.
            assertEquals(2, renderer.calls.size());
            // With the nether's pipeline it draws, and nothing is rebuilt.
            assertTrue(IPVoxyIrisPipelines.checkBeforeDraw(new VoxyPipeline(netherData)));
            NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent());
            assertEquals(2, renderer.calls.size());
        }
        finally {
            // The level is cleared before the renderer is restored, so the test's renderer is
            // still in place when it is torn down.
            client.clearClientLevel(null);
            rendererField.set(client, originalRenderer);
            managerField.set(null, originalManager);
        }
    }
}
