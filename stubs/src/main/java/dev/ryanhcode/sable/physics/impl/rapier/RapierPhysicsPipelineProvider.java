// Stand-in for Sable's stock RapierPhysicsPipelineProvider: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class RapierPhysicsPipelineProvider implements PhysicsPipelineProvider {
    @Override
    public PhysicsPipeline createPipeline(ServerLevel level) {
        return new StockPipeline();
    }

    /** Sable's own Rapier world; its native solver is not here, so a step changes nothing. */
    public static final class StockPipeline implements PhysicsPipeline {
        @Override
        public void prePhysicsTicks() {
        }

        @Override
        public void physicsTick(double timeStep) {
        }

        @Override
        public void postPhysicsTicks() {
        }

        @Override
        public void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadOnly) {
        }
    }
}
