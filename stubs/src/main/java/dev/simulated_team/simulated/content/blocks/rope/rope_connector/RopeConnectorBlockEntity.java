// Stand-in for Create Simulated's RopeConnectorBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

public class RopeConnectorBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public RopeConnectorBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(pos, state);
    }
}
