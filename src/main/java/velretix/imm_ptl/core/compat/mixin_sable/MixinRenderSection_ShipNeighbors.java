package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;

/**
 * Lets Sable's ship sections through vanilla's neighbour gate
 * ({@code SectionRenderDispatcher.RenderSection.hasAllNeighbors}).
 *
 * <p>Any section whose chunk lies in Sable's plot space is treated as having
 * all its neighbours; world sections keep vanilla's decision.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection", remap = false)
public class MixinRenderSection_ShipNeighbors {
	
	@Unique
	private static final Logger ip_LOGGER = LoggerFactory.getLogger("velretix.imm_ptl.core.compat.mixin_sable.MixinRenderSection_ShipNeighbors");
	
	@Unique
	private static volatile boolean ip_logged;
	
	@Shadow
	@Final
	BlockPos.MutableBlockPos origin;
	
	@Inject(
		method = "hasAllNeighbors",
		at = @At("RETURN"),
		cancellable = true,
		require = 0
	)
	private void ip_shipSectionsHaveNeighbors(CallbackInfoReturnable<Boolean> cir) {
		// A true result is never overridden; only false results on ship sections are changed.
		if (cir.getReturnValueZ() || origin == null) {
			return; // vanilla already says ready
		}
		// Section origin is in block coordinates; shifting by 4 gives the chunk, e.g. x 35 gives
		// chunk 2.
		if (!IPSableCompatHelper.isPlotSpaceChunk(new ChunkPos(origin.getX() >> 4, origin.getZ() >> 4))) {
			return; // a normal world section: vanilla's decision stands
		}
		cir.setReturnValue(true);
		// Logged only once per run; the volatile flag keeps a rare double log harmless and never
		// blocks rendering.
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.debug(
				"[IPShipNeighbors] passing vanilla's neighbour check for ship sections (first: {})",
				origin.toShortString()
			);
		}
	}
}
