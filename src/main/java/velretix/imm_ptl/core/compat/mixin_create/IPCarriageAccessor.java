/*
 * Mixin accessor that reads the entities field of Create's Carriage, a map from dimension key to
 * that carriage's DimensionalCarriageEntity for each dimension.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.Carriage;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Carriage.class, remap = false)
public interface IPCarriageAccessor {
    @Accessor("entities")
    Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> ip_getEntities();
}
