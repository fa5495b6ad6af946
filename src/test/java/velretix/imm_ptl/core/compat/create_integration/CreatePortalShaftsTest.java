/*
 * Checks that a Create shaft saved as driven through a portal gets that drive released by
 * IPCreatePortalShafts once the server ticks. ShaftBlock is a bare block whose shaft runs along z,
 * and its block entity Shaft keeps the portal speed, side, capacity and load fields by hand, as
 * the portal-shaft mixin would. Each test places shafts, fills in the saved drive state, calls
 * IPCreatePortalShafts.onInitialize, then ticks the server and reads the fields back. The first
 * test reuses CreatePortalTracksTest's portal so NEAR and FAR face each other through it; the
 * second has no portal and counts scans.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/** Create shafts through portals. */
public class CreatePortalShaftsTest {
    /**
     * Same positions as the track test: NEAR sits just south of the portal plane at z 0 in the
     * overworld and FAR just north of the exit plane.
     */
    static final BlockPos NEAR = CreatePortalTracksTest.NEAR;
    static final BlockPos FAR = CreatePortalTracksTest.FAR;
    /**
     * One block instance serves both tests and every shaft they place.
     */
    public static final ShaftBlock SHAFT = new ShaftBlock();

    /** A shaft along z. */
    public static final class ShaftBlock extends Block implements IRotate, EntityBlock {
        ShaftBlock() {
            super(BlockBehaviour.Properties.of());
        }

        /**
         * True only for the north and south faces, so the shaft reaches across the portal plane,
         * which lies at a fixed z.
         */
        @Override
        public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
            return face.getAxis() == Direction.Axis.Z;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Shaft(pos, state);
        }
    }

    /** Create's kinetic block entity as it is once MixinKineticBlockEntity_PortalShafts is mixed in. */
    static final class Shaft extends KineticBlockEntity implements IPPortalShaftEnd {
        /**
         * Stand in for the fields the mixin adds; a portal speed of 0 together with a null side is
         * the state of a shaft with no portal drive.
         */
        float portalSpeed;
        Direction portalSide;
        float portalCapacity;
        float portalLoad;

        Shaft(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public float ip$getPortalSpeed() {
            return portalSpeed;
        }

        @Override
        public void ip$setPortalSpeed(float speed) {
            portalSpeed = speed;
        }

        @Override
        public Direction ip$getPortalSide() {
            return portalSide;
        }

        @Override
        public void ip$setPortalSide(Direction side) {
            portalSide = side;
        }

        @Override
        public float ip$getPortalCapacity() {
            return portalCapacity;
        }

        @Override
        public void ip$setPortalCapacity(float capacity) {
            portalCapacity = capacity;
        }

        @Override
        public float ip$getPortalLoad() {
            return portalLoad;
        }

        @Override
        public void ip$setPortalLoad(float load) {
            portalLoad = load;
        }

        /**
         * capacity and stress are KineticBlockEntity's own network totals, passed through
         * unchanged.
         */
        @Override
        public float ip$getNetworkCapacity() {
            return capacity;
        }

        @Override
        public float ip$getNetworkStress() {
            return stress;
        }

        /**
         * All three must hold: a nonzero portal speed, a known side, and Create's kinetic source
         * being the block on that side; with side NORTH and source NEAR.relative(NORTH), as in the
         * first test, the shaft counts as portal-driven.
         */
        @Override
        public boolean ip$isPortalDriven() {
            return portalSpeed != 0 && portalSide != null && getBlockPos().relative(portalSide).equals(source);
        }
    }

    @Test
    void savedPortalDriveIsFoundThroughThePortalAndLetGoWhenTheFarShaftStands() {
        MinecraftServer server = TestGame.server();
        ServerLevel[] levels = CreatePortalTracksTest.portalWithTracks(server, Level.NETHER);
        levels[0].setBlockAndUpdate(NEAR, SHAFT.defaultBlockState());
        levels[1].setBlockAndUpdate(FAR, SHAFT.defaultBlockState());
        // The near shaft was driven through the portal when the world was saved; the far shaft stands still now.
        Shaft near = (Shaft) levels[0].getBlockEntity(NEAR);
        // North points from NEAR at z 1 towards the portal block at z 0.
        near.portalSpeed = 16;
        near.portalSide = Direction.NORTH;
        near.source = NEAR.relative(Direction.NORTH);
        near.setSpeed(16);
        // Run by hand as a freshly loaded block entity would, since the drive fields were written
        // after the block entity was created.
        IPCreatePortalShafts.onInitialize(near);

        // One tick finds the far shaft at FAR standing still, so the drive is dropped: portal
        // fields cleared, Create's source unset and the speed back to 0.
        TestGame.tick(server, 1);
        assertEquals(0, near.portalSpeed, "the drive is let go");
        assertNull(near.portalSide);
        assertNull(near.source);
        assertEquals(0, near.getSpeed());
    }

    @Test
    void savedPortalDriveWithoutPortalIsClearedOnTheThirdScan() {
        MinecraftServer server = TestGame.server();
        // Away from the other test's shaft pair, which outlives its server here.
        BlockPos pos = NEAR.offset(0, 16, 0);
        // (0, 80, 1): no portal in front of it to the north.
        server.overworld().setBlockAndUpdate(pos, SHAFT.defaultBlockState());
        Shaft near = (Shaft) server.overworld().getBlockEntity(pos);
        near.portalSpeed = 16;
        near.portalSide = Direction.NORTH;
        // No source is set here, so only the portal speed and side need clearing.
        IPCreatePortalShafts.onInitialize(near);

        // A single scan that finds no portal is not enough to drop the drive.
        TestGame.tick(server, 1);
        assertEquals(16, near.portalSpeed, "kept after the first scan");
        // Two more scans come within 60 ticks.
        TestGame.tick(server, 60);
        // By now the third scan has run and cleared both fields.
        assertEquals(0, near.portalSpeed, "cleared");
        assertNull(near.portalSide);
    }
}
