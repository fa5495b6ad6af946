package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/** A laser's ray as MixinLaserBehaviour_Portals continues it after Simulated's own cast. */
class LaserPortalsTest {
    @Test
    void aLaserContinuesThroughAPortalToTheBlockBehindIt() {
        MinecraftServer server = TestGame.server();
        ServerLevel nether = server.getLevel(Level.NETHER);
        TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        nether.setBlock(new BlockPos(100, 70, -5), Blocks.OBSIDIAN.defaultBlockState(), 3);

        IPLaserPortals.Trace trace = IPLaserPortals.continueThrough(server.overworld(), new Vec3(0.5, 65.5, 5.5),
            new Vec3(0.5, 65.5, -14.5), null, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e -> true);

        assertEquals(2, trace.legs().size());
        assertEquals(nether, trace.level());
        assertEquals(new BlockPos(100, 70, -5), trace.block().getBlockPos());
        // the hit is reported unfolded: 5 blocks to the portal, then 4.5 to the block's face
        assertEquals(-4.0, trace.block().getLocation().z, 0.01);
    }
}
