package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;

/**
 * Sneaking is edge-protection: vanilla stops the player before walking off a
 * platform. Near a straddling ship's far half, the check is run in the far
 * half's yaw frame: the movement is rotated into that frame, the edge probes
 * are rotated back to the world, and the result is rotated home.
 */
@Mixin(Player.class)
public abstract class MixinPlayer_StraddleSneakEdge {
	
	@Unique
	private Quaterniond ip_edgeFrame;
	
	/**
	 * The frame is handed to the later hooks of the same call through this
	 * mixin's unique field
	 */
	@ModifyVariable(
		method = "maybeBackOffFromEdge",
		at = @At("HEAD"),
		argsOnly = true,
		require = 0
	)
	private Vec3 ip_toFarHalfFrame(Vec3 movement, Vec3 original, MoverType moverType) {
		// Reset first so a frame left by an earlier call that never reached RETURN is not reused.
		ip_edgeFrame = null;
		Player self = (Player) (Object) this;
		// A player already tracked by a sub-level keeps Sable's own handling; only free players
		// near a far half are rotated.
		if (Sable.HELPER.getTrackingSubLevel(self) != null) {
			return movement;
		}
		IPStraddleCut.Projection projection = IPStraddleCut.farHalfNear(self);
		if (projection == null) {
			return movement;
		}
		// yaw alone - the far half's pitch must not tilt the probe direction
		double yaw = projection.isometry()
			.mapOrientation(projection.ship().lastPose().orientation())
			.getEulerAnglesYXZ(new Vector3d()).y;
		ip_edgeFrame = new Quaterniond().rotateY(yaw);
		// only the horizontal part is rotated; the vertical part is kept
		Vector3d local = ip_edgeFrame.transformInverse(
			new Vector3d(movement.x, 0, movement.z)
		);
		// Example: yaw 90 degrees turns world movement (1, y, 0) into the far-half frame; y passes
		// through untouched.
		return new Vec3(local.x, movement.y, local.z);
	}
	
	/**
	 * The far-half-frame probe: rotates the probe offset back to the world
	 * before vanilla's support search runs
	 */
	@WrapOperation(
		method = "maybeBackOffFromEdge",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/entity/player/Player;canFallAtLeast(DDF)Z"
		),
		require = 0
	)
	private boolean ip_probeInWorld(Player player, double x, double z, float distance, Operation<Boolean> original) {
		// Null frame means no far half is near, so vanilla's probe runs unchanged.
		if (ip_edgeFrame == null) {
			return original.call(player, x, z, distance);
		}
		// Vanilla computes probe offsets in the far-half frame; they are rotated back so the
		// support search looks at real world blocks.
		Vector3d world = ip_edgeFrame.transform(new Vector3d(x, 0, z));
		return original.call(player, world.x, world.z, distance);
	}
	
	/**
	 * Rotates the backed-off movement from the far-half frame back to the
	 * world and clears the frame
	 */
	@ModifyReturnValue(
		method = "maybeBackOffFromEdge",
		at = @At("RETURN"),
		require = 0
	)
	private Vec3 ip_backToWorld(Vec3 movement) {
		if (ip_edgeFrame == null) {
			return movement;
		}
		Vector3d world = ip_edgeFrame.transform(
			new Vector3d(movement.x, 0, movement.z)
		);
		// Cleared after use so the next call starts from vanilla behaviour unless its own HEAD
		// hook sets a frame.
		ip_edgeFrame = null;
		return new Vec3(world.x, movement.y, world.z);
	}
}
