/*
 * Mixin accessor that returns the Optional FluidNetwork stored on a Create PipeConnection, so
 * every caller has to handle the empty case.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.fluids.FluidNetwork;
import com.simibubi.create.content.fluids.PipeConnection;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link PipeConnection}'s {@code network} field.
 */
@Mixin(value = PipeConnection.class, remap = false)
public interface IPPipeConnectionAccessor {
    @Accessor("network")
    Optional<FluidNetwork> ip$network();
}
