package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;

/**
 * When a bogey's travelling point sits right on the pivot node of its dimension,
 * the wheel point is placed on the pivot, offset along the edge.
 */
@Mixin(value = Carriage.class, remap = false)
public abstract class MixinCarriage_PortalPivotGuard {
	@Shadow
	public Train train;
	
	@Shadow
	public abstract TravellingPoint getLeadingPoint();
	
	@Inject(
		method = "pivoted",
		at = @At("HEAD"), cancellable = true,
		require = 0, expect = 0
	)
	private void ip_wheelPointOnPortalNode(
		Carriage.DimensionalCarriageEntity dce, ResourceKey<Level> dimension,
		TravellingPoint start, double distance,
		boolean leadingUpsideDown, boolean trailingUpsideDown,
		CallbackInfoReturnable<Vec3> cir
	) {
		// Without a graph or edge no position can be computed, so the stock computation runs.
		if (train == null || train.graph == null || start.edge == null) {
			return;
		}
		boolean firstBogey = start == getLeadingPoint();
		TrackNodeLocation pivot = dce.findPivot(dimension, firstBogey);
		if (pivot == null) {
			return;
		}
		// Only the trailing bogey flips when the two bogeys' upside-down states differ.
		boolean flipped = !firstBogey && leadingUpsideDown != trailingUpsideDown;
		Vec3 here = start.getPosition(train.graph, flipped);
		// One block above the pivot, or below it when the leading bogey is upside down.
		Vec3 wanted = pivot.getLocation().add(0, leadingUpsideDown ? -1 : 1, 0);
		// only a point sitting on the pivot is replaced
		if (!IPCreateCarriageCrossing.isFinite(here)
			|| here.distanceToSqr(wanted) > 1e-8
		) {
			// A squared distance of 1e-8 means within 1e-4 blocks; anything farther keeps the
			// stock result.
			return;
		}
		// step along the edge toward its nearer end; without a usable direction, the pivot itself
		double length = start.edge.getLength();
		// A zero-length edge has no direction to sample.
		Vec3 tan = length > 0
			? start.edge.getDirectionAt(start.position) : Vec3.ZERO;
		if (!IPCreateCarriageCrossing.isFinite(tan) || tan.lengthSqr() < 1e-8) {
			cir.setReturnValue(wanted);
			return;
		}
		// Past the edge's midpoint the step follows the tangent, before it the step goes against
		// it; for example, position 7 on a length-10 edge follows the tangent.
		Vec3 toward = start.position >= length / 2 ? tan : tan.scale(-1);
		// The result is the pivot point moved by the requested distance along the unit direction.
		cir.setReturnValue(wanted.add(toward.normalize().scale(distance)));
	}
}
