/*
 * Moves a player who dismounts from a Create carriage half while that half is crossing a portal.
 * The head hook on dismountPlayer saves the seat position. The teleport wrap then carries that
 * position and the view through the portal, and refreshes the far half's passengers. While a
 * crossing is in progress, the seat-collection wrap decides which half owns a seat by the portal
 * plane instead of Create's z range. Each injection has require and expect set to 0, so a missing
 * target is skipped and does not fail loading.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderHandOver;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderTeleport;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * Take a rider of this edge's carriage to this edge's side.
 * While the carriage crosses a portal, the rider is placed at the remembered seat position
 * carried through the portal, with the view direction turned along.
 */
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public class MixinCarriageDimensionalEntity_SeamlessRiderTeleport {
	@Shadow
	public WeakReference<CarriageContraptionEntity> entity;

	/**
	 * Set at the head of dismountPlayer and consumed once by the teleport wrap in the same call.
	 * It is null between dismounts.
	 */
	@Unique
	@Nullable
	private Vec3 ip_seatedPosition;

	/**
	 * While this half crosses a portal, a seat counts for this half only
	 * if it is on this half's side of the portal plane.
	 */
	@WrapOperation(
		method = "updatePassengerLoadout",
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;isLocalCoordWithin(Lnet/minecraft/core/BlockPos;II)Z"
		), require = 0, expect = 0
	)
	private boolean ip_seatOnThisSideOfPlane(
		CarriageContraptionEntity carriage,
		BlockPos localPos, int z1, int z2,
		Operation<Boolean> original
	) {
		// A null local position skips the crossing lookup, so the stock check runs.
		IPCreateCarriageCrossing.Crossing crossing = localPos == null
			? null : IPCreateCarriageCrossing.of(
				carriage, (Carriage.DimensionalCarriageEntity) (Object) this
			);
		// With no crossing, or on the far half, Create's own z-range test decides.
		if (crossing == null || crossing.farHalf()) {
			return original.call(carriage, localPos, z1, z2);
		}
		// On the near half the z bounds are ignored and only the side of the portal plane counts.
		return IPCreateRiderHandOver.isOnOwnSide(carriage, crossing, localPos);
	}

	@Inject(
		method = "dismountPlayer",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_rememberSeat(
		ServerLevel level, ServerPlayer player,
		Integer targetDimension, boolean wasRemoved, CallbackInfo ci
	) {
		ip_seatedPosition = player.position();
	}

	@WrapOperation(
		method = "dismountPlayer",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerPlayer;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"
		), require = 0, expect = 0
	)
	private void ip_teleportRiderSeamlessly(
		ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch,
		Operation<Void> original
	) {
		CarriageContraptionEntity leftCarriage = entity != null ? entity.get() : null;
		Vec3 target = new Vec3(x, y, z);
		IPCreateCarriageCrossing.Crossing crossing = leftCarriage == null
			? null : IPCreateCarriageCrossing.of(
				leftCarriage, (Carriage.DimensionalCarriageEntity) (Object) this
			);
		// The value is read and cleared before any branch can return, so a seat from an earlier
		// dismount is never reused.
		Vec3 seated = ip_seatedPosition;
		ip_seatedPosition = null;
		// The portal transform is used only when Create is sending the player to the portal's
		// destination dimension. Otherwise the target stays at Create's coordinates.
		if (crossing != null && seated != null
			&& crossing.portal().getDestDim().equals(level.dimension())
		) {
			// the seat position from before the dismount, carried through the portal
			target = crossing.portal().transformPoint(seated);
			Vec3 look = crossing.portal().transformLocalVecNonScale(player.getLookAngle());
			// These are Minecraft yaw and pitch from the turned look vector. A look of (0,0,1)
			// gives yaw 0, and a look of (-1,0,0) gives atan2(1,0) = 90 degrees. A straight-up
			// look (y=1) gives pitch -90.
			player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
			player.setXRot((float) Math.toDegrees(Math.atan2(-look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
		}
		// If the seamless teleport declines, Create's teleport runs with its original coordinates,
		// yaw and pitch. On success, the yaw and pitch arguments are not used.
		if (!IPCreateRiderTeleport.teleport(player, leftCarriage, level, target.x, target.y, target.z)) {
			original.call(player, level, x, y, z, yaw, pitch);
			return;
		}
		// A non-null crossing implies leftCarriage was non-null, so the far-half lookup below
		// needs only the carriage check.
		if (crossing == null || leftCarriage.getCarriage() == null) {
			return;
		}
		// The far half is looked up by the other key of the crossing, from the carriage's map of
		// per-dimension records.
		Carriage.DimensionalCarriageEntity far =
			((IPCarriageAccessor) leftCarriage.getCarriage()).ip_getEntities().get(crossing.otherKey());
		CarriageContraptionEntity farEntity = far != null ? far.entity.get() : null;
		if (farEntity == null) {
			return;
		}
		// The far half's passengers are recomputed now, so the player can be seated there in the
		// same call.
		far.updatePassengerLoadout();
		if (farEntity.hasPassenger(player)) {
			// The client is told of its new vehicle through a packet redirected to the player's
			// new dimension.
			PacketRedirection.sendRedirectedMessage(
				player, level.dimension(),
				new ClientboundSetPassengersPacket(farEntity)
			);
		}
	}
}
