/*
 * Checks that picking a block through a portal reports the far dimension and stops at the block's
 * outline rather than its full cube. A half block is placed in the server's nether, and its chunk
 * is copied into the client nether level that ClientWorldLoader returns after the login event is
 * posted. The overworld client level gets a placeholder block and a portal to the nether.
 * updatePointedBlock then fills the static remote pick fields that the asserts read, and the
 * finally block logs out and clears the client level, so the next test starts without this client
 * state.
 */
package velretix.imm_ptl.core.block_manipulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

class BlockManipulationClientTest {
    /** A block whose outline is the north half of its cube. */
    static final Block NORTH_HALF = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Shapes.box uses the cube's own 0 to 1 units. Since north is -z, z from 0 to 0.5 is
            // the north half.
            return Shapes.box(0, 0, 0, 1, 1, 0.5);
        }
    };

    @Test
    void pickThroughAPortalHitsAPartialBlocksShape() {
        ServerLevel serverNether = TestGame.server().getLevel(Level.NETHER);
        // In the nether this block spans z -2 to -1, so with its shape it is solid only from z -2
        // to -1.5.
        BlockPos pos = new BlockPos(0, 80, -2);
        serverNether.setBlockAndUpdate(pos, NORTH_HALF.defaultBlockState());
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 8, mc.levelRenderer);
        mc.setLevel(level);
        mc.player = new LocalPlayer(level, "Steve");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        try {
            ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
            // The chunk is copied before the pick, because the client nether has no blocks until a
            // chunk is sent to it.
            TestGame.sendChunk(serverNether, pos, nether);
            // the placeholder in the portal's opening does not stop the ray
            ServerLevel serverOverworld = TestGame.server().overworld();
            serverOverworld.setBlockAndUpdate(new BlockPos(0, 65, 0), PortalPlaceholderBlock.instance.defaultBlockState());
            // The placeholder's chunk reaches the client overworld level the same way.
            TestGame.sendChunk(serverOverworld, new BlockPos(0, 65, 0), level);
            // a portal facing south, 2 blocks north of the player, that leads 15 blocks higher in the nether
            Portal portal = Portal.ENTITY_TYPE.create(level);
            // The portal plane lies at z 0 and spans x -0.5 to 1.5 and y 64 to 67.
            portal.setOriginPos(new Vec3(0.5, 65.5, 0));
            portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
            // The destination keeps x and z and only raises y by 15, so a ray crossing the portal
            // at some z keeps that z in the nether.
            portal.setDestination(Level.NETHER, new Vec3(0.5, 80.5, 0));
            level.addEntity(portal);
            // The player stands at z 2, in front of the portal plane.
            mc.player.setPos(new Vec3(0.5, 65.5, 2));
            // A yaw of 180 looks toward -z. The ray crosses the portal at z 0, passes the empty
            // cube face at z -1 and first meets solid shape at z -1.5.
            mc.player.setYRot(180);

            BlockManipulationClient.updatePointedBlock();
            assertSame(Level.NETHER, BlockManipulationClient.remotePointedDim);
            // the ray meets the block's half at z -1.5, not its cube's face at z -1
            assertEquals(-1.5, BlockManipulationClient.remoteHitResult.getLocation().z, 1e-9);
        } finally {
            // The logout is posted for the same player that logged in, before the level is
            // cleared.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.clearClientLevel(null);
        }
    }
}
