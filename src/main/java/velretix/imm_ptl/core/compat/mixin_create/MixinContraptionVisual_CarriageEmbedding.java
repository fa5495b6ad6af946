/*
 * Hooks Create's ContraptionVisual so the carriage-crossing client code learns about each
 * contraption visual. When construction finishes, the visual's embedding and its contraption
 * entity go to IPCreateCarriageCrossingClient.registerEmbedding, and the entity is kept on the
 * instance. Before each structure setup, the underlying contraption is reported. At the start of
 * every frame, the kept entity is traced and the client is asked to rebuild if it is outdated. The
 * per-frame hook relies on the constructor hook having stored the entity, and does nothing until
 * then.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCrossingTrace;

// Captures every ContraptionVisual construction to keep the embedding and the
// contraption entity for later rebuilds.
@Mixin(value = ContraptionVisual.class, remap = false)
public class MixinContraptionVisual_CarriageEmbedding {
    
    /**
     * Create's own embedding for this visual, shadowed so the constructor hook can hand the same
     * object to the registry.
     */
    @Shadow
    @Final
    protected VisualEmbedding embedding;
    
    /**
     * Entity captured at construction. It stays null if the constructor injection did not apply,
     * and that turns the per-frame work below into a no-op.
     */
    @Unique
    private AbstractContraptionEntity ip_entity;
    
    /**
     * TAIL so Create's constructor has already assigned embedding before it is read. With require
     * and expect set to zero, the game runs on without this hook if the target does not match.
     */
    @Inject(
        method = "<init>",
        at = @At("TAIL"),
        require = 0, expect = 0
    )
    private void ip_registerCarriageEmbedding(
        VisualizationContext ctx,
        AbstractContraptionEntity contraption,
        float partialTick,
        CallbackInfo ci
    ) {
        // Stored before registering so that this visual's beginFrame hook can reach the entity
        // later.
        ip_entity = contraption;
        IPCreateCarriageCrossingClient.registerEmbedding(embedding, contraption);
    }
    
    // Notes each structure build before it happens.
    @Inject(method = "setupStructure", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_noteStructureBuild(
        ClientContraption clientContraption, CallbackInfo ci
    ) {
        // the contraption is read through the accessor
        IPCreateCarriageCrossingClient.onStructureBuilt(
            ((IPClientContraptionAccessor) clientContraption).ip_getContraption()
        );
    }
    
    @Inject(method = "beginFrame", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_rebuildIfOutdated(
        DynamicVisual.Context ctx, CallbackInfo ci
    ) {
        // Null guard for visuals whose constructor injection never ran.
        if (ip_entity != null) {
            // The trace receives the entity and this frame's partial tick before the rebuild check
            // runs.
            IPCreateCrossingTrace.embedded(ip_entity, ctx.partialTick());
            IPCreateCarriageCrossingClient.rebuildIfOutdated(ip_entity);
        }
    }
}
