package velretix.imm_ptl.core.compat.voxy_integration;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.IrisVoxyRenderPipeline;
import me.cortex.voxy.client.iris.IGetIrisVoxyPipelineData;
import me.cortex.voxy.client.iris.IrisVoxyRenderPipelineData;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.mixin_voxy.IPVoxyIrisPipelineManagerAccessor;
import velretix.imm_ptl.core.compat.mixin_voxy.IPVoxyIrisRenderPipelineAccessor;

public final class IPVoxyIrisPipelines {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Stands in for "no Voxy data" in REBUILT_FOR, so a rebuild toward the plain pipeline is told
     * apart from a renderer never rebuilt, whose lookup also gives null.
     */
    private static final Object NO_DATA = new Object();
    
    // Which Iris pipeline data each level renderer was last rebuilt for. Weak, so a dropped
    // renderer stops being tracked.
    private static final Map<LevelRenderer, Object> REBUILT_FOR = new WeakHashMap<>();
    
    // Renderers whose rebuild waits for the next frame - see scheduleRebuild.
    private static final Map<LevelRenderer, ClientLevel> PENDING = new LinkedHashMap<>();
    
    /**
     * Set once, so the pre-render listener is added to the event bus only a single time.
     */
    private static boolean listening;
    
    private IPVoxyIrisPipelines() {
    }
    
    /**
     * Key under which Iris holds this level's pipeline: the dimension's own id when the current
     * pack lists it, else END or NETHER by dimension effects, else the id unchanged.
     */
    private static NamespacedId irisKey(ClientLevel level) {
        ResourceLocation id = level.dimension().location();
        NamespacedId key = new NamespacedId(id.getNamespace(), id.getPath());
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        if (pack != null && pack.getDimensionMap().containsKey(key)) {
            return key;
        }
        // Not listed by the pack: fall back to the End or Nether key by the dimension's effects.
        ResourceLocation effects = level.dimensionType().effectsLocation();
        if (Level.END.location().equals(effects)) {
            return DimensionId.END;
        }
        if (Level.NETHER.location().equals(effects)) {
            return DimensionId.NETHER;
        }
        return key;
    }
    
    /**
     * Null when Iris has no pipeline for this level yet.
     */
    private static @Nullable WorldRenderingPipeline pipelineFor(ClientLevel level) {
        IPVoxyIrisPipelineManagerAccessor manager =
            (IPVoxyIrisPipelineManagerAccessor) Iris.getPipelineManager();
        return manager.ip_getPipelinesPerDimension().get(irisKey(level));
    }
    
    /**
     * Null for a null pipeline or one that does not carry Voxy data.
     */
    private static @Nullable IrisVoxyRenderPipelineData voxyData(@Nullable WorldRenderingPipeline pipeline) {
        return pipeline instanceof IGetIrisVoxyPipelineData capable ? capable.voxy$getPipelineData() : null;
    }
    
    /**
     * The Iris pipeline a new Voxy renderer should use, or null to fall back to Voxy's plain
     * pipeline. A pipeline whose Voxy data is already bound to another renderer is not handed out.
     */
    public static @Nullable WorldRenderingPipeline pipelineForNewRenderSystem() {
        ClientLevel level = IPVoxyPortalView.creationLevel();
        if (level == null) {
            LOGGER.info("[IPVoxy] New Voxy renderer: no level; Voxy's plain pipeline");
            return null;
        }
        WorldRenderingPipeline pipeline = pipelineFor(level);
        IrisVoxyRenderPipelineData data = voxyData(pipeline);
        String result = pipeline == null ? "no Iris pipeline yet" :
            data == null ? "Iris pipeline without Voxy support" :
                data.thePipeline != null ? "Iris pipeline bound to another Voxy renderer" : "its Iris pipeline";
        LOGGER.info("[IPVoxy] New Voxy renderer for {} ({} level, {} creation scopes open): {}",
            level.dimension().location(), IPVoxyPortalView.creationLevelSource(),
            IPVoxyPortalView.creationScopeDepth(), result);
        // Voxy data with a non-null thePipeline already serves another renderer; handing it out
        // again would share it between two renderers.
        if (data != null && data.thePipeline != null) {
            // Bound to another renderer: use Voxy's plain pipeline instead.
            return null;
        }
        return pipeline;
    }
    
    /**
     * Checks that the given Voxy pipeline uses the Voxy data of the current Iris pipeline of the
     * player's level, and schedules a rebuild of the renderer if it does not.
     *
     * @return true if it is right to draw this frame.
     */
    public static boolean checkBeforeDraw(AbstractRenderPipeline own) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null) {
            return true;
        }
        WorldRenderingPipeline pipeline = pipelineFor(level);
        IrisVoxyRenderPipelineData wanted = voxyData(pipeline);
        IrisVoxyRenderPipelineData mine =
            own instanceof IrisVoxyRenderPipeline iris ? ((IPVoxyIrisRenderPipelineAccessor) iris).ip_getData() : null;
        // Identity check: the right pipeline is the same data object, and two nulls mean plain
        // pipeline wanted and in use.
        if (mine == wanted) {
            return true;
        }
        // Rebuilding toward data already held by another renderer would only get the plain
        // pipeline again, so no rebuild is tried then.
        boolean bindable = wanted == null || wanted.thePipeline == null;
        if (bindable && scheduleRebuild(client.levelRenderer, level, wanted)) {
            return false;
        }
        // No rebuild scheduled: draw only with Voxy's plain pipeline.
        return mine == null;
    }
    
    /**
     * @return true if a rebuild was scheduled, so this frame's draw should be skipped; false if a
     *         rebuild for the same target was already made.
     */
    private static boolean scheduleRebuild(LevelRenderer levelRenderer, ClientLevel level, @Nullable IrisVoxyRenderPipelineData wanted) {
        Object target = wanted != null ? wanted : NO_DATA;
        // At most one rebuild per target per renderer: if the renderer was already rebuilt for
        // this data and still does not match, rebuilding again would repeat every frame.
        if (REBUILT_FOR.get(levelRenderer) == target) {
            return false;
        }
        REBUILT_FOR.put(levelRenderer, target);
        
        // Rebuilt before the next frame rather than during the draw.
        PENDING.put(levelRenderer, level);
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, event -> rebuildPending());
        }
        return true;
    }
    
    private static void rebuildPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Iterate over a copy so that rebuilds scheduled meanwhile land in the next PENDING.
        Map<LevelRenderer, ClientLevel> pending = new LinkedHashMap<>(PENDING);
        PENDING.clear();
        pending.forEach((levelRenderer, level) -> {
            IGetVoxyRenderSystem capable = (IGetVoxyRenderSystem) levelRenderer;
            // The renderer may have been shut down since scheduling; nothing to rebuild then.
            if (capable.voxy$getRenderSystem() == null) {
                return;
            }
            LOGGER.info("[IPVoxy] Rebuilding Voxy's renderer of {} for its Iris pipeline",
                level.dimension().location());
            capable.voxy$shutdownRenderer();
            // The creation scope makes pipelineForNewRenderSystem pick this level's pipeline;
            // finally closes it even if creation throws, so the stack stays balanced.
            IPVoxyPortalView.beginRendererCreation(level);
            try {
                capable.voxy$createRenderer();
            }
            finally {
                IPVoxyPortalView.endRendererCreation();
            }
        });
    }
}
