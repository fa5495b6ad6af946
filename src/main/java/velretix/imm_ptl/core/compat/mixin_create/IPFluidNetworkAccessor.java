/*
 * Mixin accessor that lets code outside Create inspect a FluidNetwork: where the network sends
 * fluid and the FluidStack it currently holds.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.fluids.FlowSource;
import com.simibubi.create.content.fluids.FluidNetwork;

import java.util.List;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link FluidNetwork}'s {@code targets} and {@code fluid} fields.
 */
@Mixin(value = FluidNetwork.class, remap = false)
public interface IPFluidNetworkAccessor {
    /**
     * Each entry pairs a BlockFace with the FlowSource reached through that face.
     */
    @Accessor("targets")
    List<Pair<BlockFace, FlowSource>> ip$targets();

    @Accessor("fluid")
    FluidStack ip$fluid();
}
