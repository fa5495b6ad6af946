// Stand-in for NeoForge's Capabilities: the game is the host and is not rebuilt here; only the capabilities this mod
// names.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = BlockCapability.create("neoforge:fluid_handler");

        private FluidHandler() {
        }
    }
}
