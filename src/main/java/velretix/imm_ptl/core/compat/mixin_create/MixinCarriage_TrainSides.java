/*
 * Makes Carriage work with side keys mixed into its entities map, the map of dimension keys to
 * per-dimension records. Each carriage owns one side state, which is prepared at the start of each
 * anchor update. Node locations and bogey dimensions read during anchor and entity work are
 * swapped for their side values. Lookups by dimension resolve side keys to their records, or side
 * keys back to real dimensions, so callers outside this code still see real dimensions.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;
import velretix.imm_ptl.core.compat.create_integration.IPTrainSidesHolder;

/**
 * The seam that lets carriages actually cross portals -
 * both halves of a train exist, on opposite sides.
 */
@Mixin(value = Carriage.class, remap = false)
public class MixinCarriage_TrainSides implements IPTrainSidesHolder {
	/**
	 * Keys here can be real dimensions or side keys, and the lookups below depend on telling them
	 * apart with isSide.
	 */
	@Shadow
	private Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities;
	
	/**
	 * One state per carriage, created with the carriage and returned as the same instance on every
	 * call.
	 */
	@Unique
	private final IPCreateTrainSides.State ip_trainSides = new IPCreateTrainSides.State();
	
	@Override
	public IPCreateTrainSides.State ip_trainSides() {
		return ip_trainSides;
	}
	
	/** Prepares the sides before the anchors are updated. */
	@Inject(method = "updateContraptionAnchors", at = @At("HEAD"))
	private void ip_prepareSides(CallbackInfo ci) {
		// Runs before Create reads any node location, so the located and bogeySide wraps below see
		// prepared sides.
		IPCreateTrainSides.prepare((Carriage) (Object) this);
	}
	
	/** Skips entity management while the sides don't allow it. */
	@Inject(method = "manageEntities", at = @At("HEAD"), cancellable = true)
	private void ip_keepSidesWithoutGraph(Level level, CallbackInfo ci) {
		// When cancelled, Create's entity spawning and removal for this carriage is skipped for
		// the tick.
		if (!IPCreateTrainSides.canManageEntities((Carriage) (Object) this)) {
			ci.cancel();
		}
	}
	
	// node locations may be replaced by the location on a side
	@WrapOperation(
		method = {
			"updateContraptionAnchors",
			"getAnchorDiff",
			"lambda$manageEntities$11"
		},
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/trains/graph/TrackNode;getLocation()Lcom/simibubi/create/content/trains/graph/TrackNodeLocation;"
		)
	)
	private TrackNodeLocation ip_pointSide(
		TrackNode node, Operation<TrackNodeLocation> original
	) {
		// The original location is computed first and passed along, so it can be returned as-is
		// when no side applies.
		return IPCreateTrainSides.located(
			(Carriage) (Object) this, node, original.call(node)
		);
	}
	
	@WrapOperation(
		method = "updateContraptionAnchors",
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/trains/entity/CarriageBogey;getDimension()Lnet/minecraft/resources/ResourceKey;"
		)
	)
	private ResourceKey<Level> ip_bogeySide(
		CarriageBogey bogey, Operation<ResourceKey<Level>> original
	) {
		// The bogey's real dimension is passed along as the fallback.
		return IPCreateTrainSides.bogeySide(bogey, original.call(bogey));
	}

	// side keys are mapped back to their real dimension when looking up the level
	@WrapOperation(
		method = "manageEntities",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/MinecraftServer;getLevel(Lnet/minecraft/resources/ResourceKey;)Lnet/minecraft/server/level/ServerLevel;"
		)
	)
	private ServerLevel ip_realLevel(
		MinecraftServer server, ResourceKey<Level> dimension,
		Operation<ServerLevel> original
	) {
		// This mirrors the dismount wrap on the dimensional record, for the level lookups done in
		// manageEntities.
		return original.call(server, IPCreateTrainSides.realDimension(dimension));
	}
	
	// a side key resolves to its side record
	@Inject(method = "getDimensional(Lnet/minecraft/resources/ResourceKey;)Lcom/simibubi/create/content/trains/entity/Carriage$DimensionalCarriageEntity;", at = @At("HEAD"), cancellable = true)
	private void ip_sideRecord(
		ResourceKey<Level> dimension,
		CallbackInfoReturnable<Carriage.DimensionalCarriageEntity> cir
	) {
		// A null result lets Create's lookup run, which covers real dimensions.
		Carriage.DimensionalCarriageEntity side =
			IPCreateTrainSides.sideRecordFor((Carriage) (Object) this, dimension);
		if (side != null) {
			cir.setReturnValue(side);
		}
	}

	// report real dimensions instead of side keys
	@Inject(method = "getPresentDimensions", at = @At("HEAD"), cancellable = true)
	private void ip_realDimensions(CallbackInfoReturnable<List<ResourceKey<Level>>> cir) {
		// Maps that hold only real dimensions keep Create's result. Otherwise, for example, keys
		// {overworld, a nether side, nether} report [overworld, nether], in the map's iteration
		// order.
		if (entities.keySet().stream().anyMatch(IPCreateTrainSides::isSide)) {
			cir.setReturnValue(entities.keySet().stream()
				.map(IPCreateTrainSides::realDimension).distinct().toList());
		}
	}

	@Inject(method = "getPositionInDimension", at = @At("HEAD"), cancellable = true)
	private void ip_positionOnASide(
		ResourceKey<Level> dimension, CallbackInfoReturnable<Optional<BlockPos>> cir
	) {
		// A key already in the map, real or side, is left to Create.
		if (entities.containsKey(dimension)) {
			return; // real lookup already
		}
		// The first side record of the requested real dimension that has an anchor gives the
		// position. If none matches, Create's lookup runs.
		for (var entry : entities.entrySet()) {
			if (IPCreateTrainSides.isSide(entry.getKey())
				&& IPCreateTrainSides.realDimension(entry.getKey()).equals(dimension)
				&& entry.getValue() != null
				&& entry.getValue().positionAnchor != null
			) {
				cir.setReturnValue(Optional.of(
					BlockPos.containing(entry.getValue().positionAnchor)
				));
				return;
			}
		}
	}
}
