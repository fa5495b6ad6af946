package velretix.imm_ptl.core.compat.mixin_voxy;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.ViewportSelector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyIrisPipelines;
import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyPortalView;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Lets a Voxy render system draw inside portals: each portal (per portal layer) gets its own viewport,
 * and portal passes do not move the render distance tracker after the first draw of a frame.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public class MixinVoxyRenderSystem_PortalView {
	
	/**
	 * A portal viewport unused for more than this many frames is freed
	 */
	@Unique
	private static final int IP_VIEWPORT_IDLE_FRAMES = 2 * 60 * 5;
	
	/**
	 * The selector whose creator builds the per-portal viewports.
	 */
	@Shadow
	@Final
	private ViewportSelector<?> viewportSelector;
	
	/**
	 * Checked against Iris before each draw when Iris is present.
	 */
	@Shadow
	@Final
	private AbstractRenderPipeline pipeline;
	
	/**
	 * Frame index of the last viewport setup
	 */
	@Unique
	private int ip_drawnFrame = Integer.MIN_VALUE;
	
	/**
	 * Set when the viewport setup prepared a portal pass; consumed by renderOpaque
	 */
	@Unique
	private boolean ip_portalPassApproved;
	
	/**
	 * Whether the current portal pass must leave the tracker centre where it is
	 */
	@Unique
	private boolean ip_keepTrackerCentre;
	
	/**
	 * The portal viewport selected for the current portal pass
	 */
	@Unique
	private Viewport<?> ip_passViewport;
	
	/**
	 * One viewport per portal and portal layer, kept between frames
	 */
	@Unique
	private final Map<Object, Viewport<?>> ip_portalViewports = new HashMap<>();
	
	/**
	 * Last frame each portal viewport was used, keyed like ip_portalViewports; used to free idle
	 * ones.
	 */
	@Unique
	private final Map<Object, Integer> ip_portalViewportFrames = new HashMap<>();
	
	/**
	 * In a portal pass, pick (or create) the portal's own viewport and approve the pass.
	 * Idle portal viewports are freed on the first draw of each frame.
	 */
	@Inject(
		method = {
			"setupViewport(Lnet/caffeinemc/mods/sodium/client/render/chunk/ChunkRenderMatrices;DDD)Lme/cortex/voxy/client/core/rendering/Viewport;",
			"setupViewport(Lorg/joml/Matrix4fc;Lorg/joml/Matrix4fc;Lnet/rasanovum/roxy/fog/RoxyFogParameters;DDD)Lme/cortex/voxy/client/core/rendering/Viewport;"
		},
		at = @At("HEAD"),
		cancellable = true,
	    require = 0
	)
	private void ip_choosePortalViewport(CallbackInfoReturnable<Viewport<?>> cir) {
		// Several draws can happen per frame, one per portal pass plus the main view; only the
		// first of them is marked.
		int frame = RenderStates.frameIndex;
		boolean firstDrawThisFrame = ip_drawnFrame != frame;
		ip_drawnFrame = frame;
		// Reset each draw so a viewport from an earlier portal pass never leaks into a non-portal
		// draw.
		ip_passViewport = null;
		
		if (firstDrawThisFrame) {
			ip_freeIdleViewports(frame);
		}
		
		if (!PortalRendering.isRendering()) {
			return;
		}
		// Portal view disabled: give Voxy no viewport for the portal pass
		if (!IPVoxyPortalView.ENABLED) {
			// A null viewport makes Voxy skip the portal pass.
			cir.setReturnValue(null);
			return;
		}
		
		// The key is portal UUID plus portal layer, so the same portal seen at two nesting depths
		// gets two viewports.
		ip_passViewport = ip_viewportFor(PortalRendering.getRenderingPortal(), frame);
		// Only the first draw of a frame may move the tracker centre
		ip_keepTrackerCentre = !firstDrawThisFrame;
		// The flag is consumed by renderOpaque; a portal draw without this setup is cancelled
		// there.
		ip_portalPassApproved = true;
	}
	
	/**
	 * Make the portal's viewport the one Voxy renders from during the portal pass.
	 */
	@Inject(
		method = "getViewport",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void ip_usePortalViewport(CallbackInfoReturnable<Viewport<?>> cir) {
		Viewport<?> viewport = ip_passViewport;
		// Only applies while rendering a portal; the main view keeps Voxy's own viewport.
		if (viewport != null && PortalRendering.isRendering()) {
			cir.setReturnValue(viewport);
		}
	}
	
	/**
	 * Skips the draw when the Iris pipeline check fails, or when a portal pass was not approved or
	 * cannot begin.
	 */
	@Inject(
		method = "renderOpaque",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void ip_beginPortalPass(CallbackInfo ci) {
		// Read and cleared first, so an approval lasts for one renderOpaque call only.
		boolean approved = ip_portalPassApproved;
		ip_portalPassApproved = false;

		if (IrisInterface.invoker.isIrisPresent()) {
			// The Iris check applies to main and portal draws alike.
			if (!IPVoxyIrisPipelines.checkBeforeDraw(pipeline)) {
				ci.cancel();
				return;
			}
		}
		
		if (!PortalRendering.isRendering()) {
			return;
		}
		
		if (!approved) {
			ci.cancel();
			return;
		}
		
		// The stencil-based portal pass is only begun without shaders; with shaders the draw goes
		// ahead without it.
		if (!IrisInterface.invoker.isShaders()) {
			if (!IPVoxyPortalView.beginPortalPass()) {
				ci.cancel();
			}
		}
		
	}
	
	/**
	 * A portal pass after the first draw of the frame must not move the tracker centre.
	 */
	@WrapOperation(
		method = "renderOpaque",
		at = @At(
			value = "INVOKE",
			target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;setCenterAndProcess(DD)Z"
		),
		require = 0
	)
	private boolean ip_keepTrackerCentre(
		RenderDistanceTracker tracker, double x, double z, Operation<Boolean> original
	) {
		// Returning false reports that the centre did not move, so nothing is processed.
		if (PortalRendering.isRendering() && ip_keepTrackerCentre) {
			return false;
		}
		return original.call(tracker, x, z);
	}
	
	@Inject(
		method = "renderOpaque",
		at = @At("RETURN"),
		require = 0
	)
	private void ip_endPortalPass(CallbackInfo ci) {
		// Called on every return, portal pass or not, so endPortalPass must accept being called
		// without a begin.
		IPVoxyPortalView.endPortalPass();
		ip_passViewport = null;
	}
	
	@Inject(
		method = "shutdown",
		at = @At("HEAD"),
		require = 0
	)
	private void ip_freePortalViewports(CallbackInfo ci) {
		// Deletes every portal viewport before Voxy tears itself down.
		ip_portalViewports.values().forEach(Viewport::delete);
		ip_portalViewports.clear();
		ip_portalViewportFrames.clear();
		ip_passViewport = null;
	}

	@Unique
	private Viewport<?> ip_viewportFor(Portal portal, int frame) {
		// List.of gives value equality, so a fresh key with the same UUID and layer finds the
		// stored viewport.
		Object key = List.of(portal.getUUID(), PortalRendering.getPortalLayer());
		Viewport<?> viewport = ip_portalViewports.get(key);
		if (viewport == null) {
			viewport = ((IPVoxyViewportSelectorAccessor) viewportSelector).ip_getCreator().get();
			ip_portalViewports.put(key, viewport);
		}
		// Refreshed on every use, so a viewport in steady use is never freed.
		ip_portalViewportFrames.put(key, frame);
		return viewport;
	}
	
	@Unique
	private void ip_freeIdleViewports(int frame) {
		Iterator<Map.Entry<Object, Integer>> it = ip_portalViewportFrames.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Integer> entry = it.next();
			// Uses subtraction, so wraparound of the frame index still gives the right gap.
			// Example: last used at frame 100 is freed at frame 701, since 601 > 600.
			if (frame - entry.getValue() > IP_VIEWPORT_IDLE_FRAMES) {
				Viewport<?> viewport = ip_portalViewports.remove(entry.getKey());
				if (viewport != null) {
					viewport.delete();
				}
				// Removes the frame entry through the iterator; the viewport map was already
				// updated above.
				it.remove();
			}
		}
	}
}
