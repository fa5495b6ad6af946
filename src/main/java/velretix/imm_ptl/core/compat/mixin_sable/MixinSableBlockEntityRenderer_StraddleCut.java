package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRopes;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Cuts block entities that straddle a portal, drawn by Sable's
 * <tt>VanillaSubLevelBlockEntityRenderer</tt>.
 * <p>
 * Two hooks on VanillaSubLevelBlockEntityRenderer.renderSingleBE. <tt>@HEAD</tt>
 * skips the whole block entity when it is segment-cut or, during a portal
 * pass, portal-pass-cut. The <tt>dispatcher.render(...)</tt> inside is
 * wrapped to run on a clipping buffer source, which is flushed afterwards.
 * Rope holders stay whole.
 */
@Mixin(value = VanillaSubLevelBlockEntityRenderer.class, remap = false)
public class MixinSableBlockEntityRenderer_StraddleCut {
	
	@Inject(
		method = "renderSingleBE",
		at = @At("HEAD"),
		cancellable = true,
		require = 0
	)
	private void ip_cutAtPortal(
		BlockEntity blockEntity, PoseStack poseStack, float partialTick,
		double cameraX, double cameraY, double cameraZ,
		CallbackInfo ci
	) {
		// Block entities without a level, and rope holders, are never skipped so ropes stay whole
		// across the cut.
		if (blockEntity.getLevel() == null || IPStraddleRopes.isRopeHolder(blockEntity)) {
			return;
		}
		// The segment cut is checked before the portal pass; a SKIP from either hides the whole
		// block entity.
		if (IPStraddleRender.blockEntityCut(blockEntity) == IPStraddleRender.BlockEntityCut.SKIP) {
			ci.cancel();
			return;
		}
		if (PortalRendering.isRendering()) {
			SubLevel containing = Sable.HELPER.getContaining(blockEntity);
			if (containing != null &&
				IPStraddleRender.portalPassCut(containing, blockEntity) == IPStraddleRender.BlockEntityCut.SKIP) {
				ci.cancel();
			}
		}
	}
	
	/**
	 * clipped source only when this block entity is clipped at the cut or,
	 * during a portal pass, at the portal; everything else renders on the
	 * plain source
	 */
	@WrapOperation(
		method = "renderSingleBE",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V"
		),
		require = 0
	)
	private void ip_clipAtPortal(
		BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity,
		float partialTick, PoseStack poseStack, MultiBufferSource source,
		Operation<Void> original
	) {
		// Rope holders keep the plain source, matching the HEAD hook, so they are never clipped.
		if (IPStraddleRopes.isRopeHolder(blockEntity)) {
			original.call(dispatcher, blockEntity, partialTick, poseStack, source);
			return;
		}
		boolean atCut = IPStraddleRender.blockEntityCut(blockEntity) == IPStraddleRender.BlockEntityCut.CLIP;
		boolean atPortal = false;
		if (PortalRendering.isRendering()) {
			SubLevel containing = Sable.HELPER.getContaining(blockEntity);
			atPortal = containing != null &&
				IPStraddleRender.portalPassCut(containing, blockEntity) == IPStraddleRender.BlockEntityCut.CLIP;
		}
		if (!atCut && !atPortal) {
			original.call(dispatcher, blockEntity, partialTick, poseStack, source);
			return;
		}
		// The clipping source gets both flags so it can clip at the cut, at the portal, or at
		// both.
		MultiBufferSource clipping = IPStraddleRender.clippingSource(
			blockEntity, poseStack, source, atCut, atPortal
		);
		try {
			original.call(dispatcher, blockEntity, partialTick, poseStack, clipping);
		} finally {
			// Flushed in finally so buffered clipped geometry is emitted even if the render
			// throws.
			if (clipping instanceof IPPlaneClippingBufferSource buffers) {
				buffers.flush();
			}
		}
	}
}
