/*
 * Tests IPLaserPortals.continueThrough, which continues a laser's ray past portals after
 * Simulated's own cast. One test follows a ray through a portal into the nether to the block
 * behind it, and the other checks that a ray stops at a mirror. Each Trace exposes its legs, the
 * level it ends in, the closest hit and the block hit.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Mirror;

/** A laser's ray as MixinLaserBehaviour_Portals continues it after Simulated's own cast. */
class LaserPortalsTest {
    @Test
    void aLaserContinuesThroughAPortalToTheBlockBehindIt() {
        MinecraftServer server = TestGame.server();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // A portal at the overworld origin whose destination is (100.5,70.5,0.5), in the nether as
        // the trace's level shows.
        TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        nether.setBlock(new BlockPos(100, 70, -5), Blocks.OBSIDIAN.defaultBlockState(), 3);

        // Cast from z=5.5 toward z=-14.5: a 20-block ray along -z that crosses the portal at
        // z=0.5.
        IPLaserPortals.Trace trace = IPLaserPortals.continueThrough(server.overworld(), new Vec3(0.5, 65.5, 5.5),
            new Vec3(0.5, 65.5, -14.5), null, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e -> true);

        // Two legs: one in the overworld up to the portal and one in the nether beyond it.
        assertEquals(2, trace.legs().size());
        assertEquals(nether, trace.level());
        // The obsidian at z=-5 fills z -5 to -4, so its near face is at z=-4, 4.5 blocks past the
        // exit at z=0.5.
        assertEquals(new BlockPos(100, 70, -5), trace.block().getBlockPos());
        // the hit is reported unfolded: 5 blocks to the portal, then 4.5 to the block's face
        assertEquals(-4.0, trace.block().getLocation().z, 0.01);
    }

    @Test
    void aLaserStopsAtAMirror() {
        ServerLevel level = TestGame.server().overworld();
        Mirror mirror = Mirror.ENTITY_TYPE.create(level);
        mirror.setOriginPos(new Vec3(0.5, 65.5, 0.5));
        mirror.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
        // A mirror at the same place and size as the portal in the first test, with obsidian 5
        // blocks behind it.
        level.addFreshEntity(mirror);
        level.setBlock(new BlockPos(0, 65, -5), Blocks.OBSIDIAN.defaultBlockState(), 3);

        IPLaserPortals.Trace trace = IPLaserPortals.continueThrough(level, new Vec3(0.5, 65.5, 5.5),
            new Vec3(0.5, 65.5, -14.5), null, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e -> true);

        // the beam ends on the mirror: neither the block behind it nor anything on the way back is hit
        EntityHitResult hit = assertInstanceOf(EntityHitResult.class, trace.closest());
        assertSame(mirror, hit.getEntity());
        // The hit is at z=0.5, the mirror's plane, 5 blocks from the start.
        assertEquals(0.5, hit.getLocation().z, 0.01);
        assertEquals(HitResult.Type.MISS, trace.block().getType());
    }
}
