/*
 * Lets one carriage keep separate records for the two sides of a portal, keyed by side keys that
 * stand in for dimensions. For a side key, findPivot is answered at once with that side's face and
 * Create's search is skipped. Each contraption entity Create creates for a record is tagged with
 * its side. A level lookup during dismount is resolved from a side key back to the real dimension.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCarriageSideHolder;
import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

/** Per-side pivots and per-side contraption entities for DIMENSIONAL carriages. */
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public class MixinCarriageDimensionalEntity_TrainSides {
	/**
	 * The pivot found for a side is also written here, so Create's field matches the value
	 * returned.
	 */
	@Shadow
	public TrackNodeLocation pivot;
	
	// the enclosing Carriage of this inner class
	@Shadow
	@Final
	Carriage this$0;
	
	/**
	 * For a side key the method returns early with the face. Keys that are not sides fall through
	 * to Create's search.
	 */
	@Inject(method = "findPivot", at = @At("HEAD"), cancellable = true)
	private void ip_sideFace(
		ResourceKey<Level> dimension, boolean leadingBogey,
		CallbackInfoReturnable<TrackNodeLocation> cir
	) {
		if (IPCreateTrainSides.isSide(dimension)) {
			pivot = IPCreateTrainSides.face(dimension);
			cir.setReturnValue(pivot);
		}
	}
	
	/**
	 * Unlike the optional hooks elsewhere, this wrap and the dismount wrap below are required.
	 */
	@WrapOperation(
		method = "createEntity",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/entity/EntityType;create(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/level/Level;)Ljava/util/Optional;"
		)
	)
	private Optional<Entity> ip_copyOfASide(
		CompoundTag tag, Level level, Operation<Optional<Entity>> original
	) {
		Optional<Entity> created = original.call(tag, level);
		created.ifPresent(entity -> {
			if (entity instanceof CarriageContraptionEntity copy && level instanceof ServerLevel serverLevel) {
				// a copy must not reuse the UUID of an entity already in this level
				if (serverLevel.getEntity(copy.getUUID()) != null) {
					copy.setUUID(UUID.randomUUID());
				}
				// The empty string marks a copy that has no side record or whose key is a real
				// dimension.
				ResourceKey<Level> key = IPCreateTrainSides.keyOfRecord(this$0, (Carriage.DimensionalCarriageEntity) (Object) this);
				((IPCarriageSideHolder) copy).ip_setTrainSide(
					key != null && IPCreateTrainSides.isSide(key)
						? key.location().toString() : ""
				);
			}
		});
		return created;
	}
	
	/** Side keys are mapped back to their real dimension when looking up the level. */
	@WrapOperation(
		method = "dismountPlayer",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/MinecraftServer;getLevel(Lnet/minecraft/resources/ResourceKey;)Lnet/minecraft/server/level/ServerLevel;"
		)
	)
	private ServerLevel ip_realLevel(
		MinecraftServer server, ResourceKey<Level> key,
		Operation<ServerLevel> original
	) {
		// Without this mapping, a side key would be passed to MinecraftServer.getLevel, which
		// knows only real dimensions.
		return original.call(server, IPCreateTrainSides.realDimension(key));
	}
}
