package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;

/**
 * Brackets a level's block ray casts with <tt>IPStraddleInteraction</tt>,
 * marking the ray's origin for the duration of the cast so the straddle cut
 * can be honored; nested casts restore through the returned mark.
 */
@Mixin(Level.class)
public abstract class MixinLevel_StraddleShipRay implements BlockGetter {
	
	@Override
	public BlockHitResult clip(ClipContext context) {
		// The mark is taken before the cast and released in finally, so a thrown exception cannot
		// leave the origin marked for later casts.
		boolean marked = IPStraddleInteraction.beginRay(context.getFrom());
		try {
			return BlockGetter.super.clip(context);
		} finally {
			IPStraddleInteraction.endRay(marked);
		}
	}
}
