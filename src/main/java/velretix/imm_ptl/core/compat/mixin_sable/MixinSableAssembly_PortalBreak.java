/*
 * Brackets Sable's moveBlocks with two calls into the portal guard. onBlocksMoving gets the level,
 * the assembly transform and the blocks before anything moves. afterBlocksMoved takes no arguments
 * once the move has returned.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipPortalAssemblyGuard;

/**
 * Lets the portal guard see blocks being moved into a sub-level: it is told
 * before the blocks move and again after they have moved. Failures are
 * logged and never stop the assembly.
 */
@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public class MixinSableAssembly_PortalBreak {
	
	/**
	 * A logger for this class, used only for the two warnings.
	 */
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	@Inject(
		method = "moveBlocks",
		at = @At("HEAD"),
		require = 0
	)
	private static void ip_breakPortalsBeforeMove(
		ServerLevel level,
		SubLevelAssemblyHelper.AssemblyTransform transform,
		Iterable<BlockPos> blocks,
		CallbackInfo ci
	) {
		// Catches Throwable, so errors as well as exceptions are turned into a warning. Only
		// toString() is logged, with no stack trace.
		try {
			IPShipPortalAssemblyGuard.onBlocksMoving(level, transform, blocks);
		} catch (Throwable e) {
			ip_LOGGER.warn("[IPShipPortal] portal check before sub-level assembly failed: {}", e.toString());
		}
	}
	
	/**
	 * A RETURN injection runs only on normal returns, so afterBlocksMoved is not called if
	 * moveBlocks throws.
	 */
	@Inject(
		method = "moveBlocks",
		at = @At("RETURN"),
		require = 0
	)
	private static void ip_afterMove(
		ServerLevel level,
		SubLevelAssemblyHelper.AssemblyTransform transform,
		Iterable<BlockPos> blocks,
		CallbackInfo ci
	) {
		try {
			IPShipPortalAssemblyGuard.afterBlocksMoved();
		} catch (Throwable e) {
			ip_LOGGER.warn("[IPShipPortal] portal update after sub-level assembly failed: {}", e.toString());
		}
	}
}
