/*
 * Moves the creation of bogey visuals in checkCarriage onto one VisualEmbedding per carriage
 * visual, passed where Create passes its visualization context. The embedding is created and
 * registered for contraption.entity on the first bogey, reused for every later one, and deleted at
 * the end of _delete. When IPCreateCarriageCrossing.STOCK is set, the context Create passes is
 * used unchanged and no embedding is ever made.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import com.simibubi.create.content.trains.bogey.BogeyVisual;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionVisual;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.Vec3i;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;

/**
 * Creates the bogey visuals of a carriage in an embedding of their own,
 * registered for the carriage entity and deleted with the visual.
 */
@Mixin(value = CarriageContraptionVisual.class, remap = false)
public class MixinCarriageContraptionVisual_BogeyEmbedding {
    /**
     * Shadow of the visual's contraption, whose entity is the key the embedding is registered
     * under.
     */
    @Shadow
    @Final
    private CarriageContraption contraption;
    
    /**
     * Null until the first bogey visual is built outside stock mode, and again after _delete.
     */
    @Unique
    @Nullable
    private VisualEmbedding ip_bogeyEmbedding;
    
    /**
     * VisualEmbedding extends Flywheel's VisualizationContext, which is why it can replace the
     * context argument of createVisual.
     */
    @WrapOperation(method = "checkCarriage", at = @At(
        value = "INVOKE",
        target = "Lcom/simibubi/create/content/trains/bogey/BogeyStyle;createVisual(Lcom/simibubi/create/content/trains/bogey/BogeySizes$BogeySize;Ldev/engine_room/flywheel/api/visualization/VisualizationContext;FZ)Lcom/simibubi/create/content/trains/bogey/BogeyVisual;"
    ), require = 0, expect = 0)
    private BogeyVisual ip_bogeysInOwnEmbedding(
        BogeyStyle style, BogeySizes.BogeySize size, VisualizationContext context, float partialTick,
        boolean inContraption, Operation<BogeyVisual> original
    ) {
        // STOCK is checked before the lazy creation, so stock mode never allocates or registers an
        // embedding.
        if (IPCreateCarriageCrossing.STOCK) {
            // stock behaviour
            return original.call(style, size, context, partialTick, inContraption);
        }
        // For a carriage with two bogeys the first call creates and registers the embedding and
        // the second finds it set and reuses it.
        if (ip_bogeyEmbedding == null) {
            // The embedding is created at the origin, Vec3i.ZERO.
            ip_bogeyEmbedding = context.createEmbedding(Vec3i.ZERO);
            IPCreateCarriageCrossingClient.registerEmbedding(ip_bogeyEmbedding, contraption.entity);
        }
        // The other arguments pass through unchanged; only the context is swapped.
        return original.call(style, size, ip_bogeyEmbedding, partialTick, inContraption);
    }
    
    @Inject(method = "_delete", at = @At("TAIL"), require = 0, expect = 0)
    private void ip_deleteBogeyEmbedding(CallbackInfo ci) {
        // The check covers visuals that never built a bogey, or that ran in stock mode.
        if (ip_bogeyEmbedding != null) {
            ip_bogeyEmbedding.delete();
            // Clearing the field keeps a second _delete from deleting the embedding twice.
            ip_bogeyEmbedding = null;
        }
    }
}
