// Stand-in for Create's PortalTrackProvider: the mod is not served by any registry here; only the members this mod calls.
// A block that tracks can run into, and where such a track comes out.
package com.simibubi.create.api.contraption.train;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

@FunctionalInterface
public interface PortalTrackProvider {
    SimpleRegistry<Block, PortalTrackProvider> REGISTRY = SimpleRegistry.create();

    /** Where a track entering through {@code inboundTrack} (the track block and the face toward the portal) continues; null when nowhere. */
    Exit findExit(ServerLevel level, BlockFace inboundTrack);

    /** The level of the exit and the track block there with its face toward the portal. */
    record Exit(ServerLevel level, BlockFace face) {
    }
}
