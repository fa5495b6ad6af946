package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageSyncData;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

/**
 * Lets a side of a carriage whose points are not initialised yet join the motion
 * of another live side of the same carriage whose points already are.
 */
@Mixin(value = CarriageSyncData.class, remap = false)
public class MixinCarriageSyncData_JoinRunningCarriage {
	
	// only off the stock path; the record of the entity's own side is preferred
	@Inject(
		method = "apply",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_joinRunningCarriage(
		CarriageContraptionEntity entity, Carriage carriage, CallbackInfo ci
	) {
		// Skipped when the stock path is on, or when either argument is null.
		if (IPCreateCarriageCrossing.STOCK
			|| carriage == null || entity == null
		) {
			return;
		}
		// The entity's own side record is preferred over the lookup by the entity's level.
		Carriage.DimensionalCarriageEntity own = IPCreateTrainSides.recordOf(carriage, entity);
		Carriage.DimensionalCarriageEntity dce =
			own != null ? own : carriage.getDimensional(entity.level());
		// Nothing to do once this record's points are already initialised.
		if (dce.pointsInitialised) {
			return;
		}
		for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : ((IPCarriageAccessor) carriage).ip_getEntities().entrySet()) {
			// Null records and the record being fixed are skipped.
			if (entry.getValue() != dce && entry.getValue() != null) {
				Carriage.DimensionalCarriageEntity other = entry.getValue();
				CarriageContraptionEntity copy = other.entity.get();
				// another live side already has initialised points
				if (other.pointsInitialised && copy != null
					&& copy != entity && !copy.isRemoved()
				) {
					// Marks only this record; stops at the first live side that qualifies.
					dce.pointsInitialised = true;
					return;
				}
			}
		}
	}
}
