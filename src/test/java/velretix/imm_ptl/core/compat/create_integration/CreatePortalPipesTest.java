/*
 * Tests the Create pipe mixins at a portal by calling their handlers directly, as the game does
 * once the mixins are applied. A straight pipe along z is set on each side of the portal from the
 * track tests: NEAR in the first level and FAR in the nether. Small subclasses give Create's pipe
 * connection and fluid network the accessors the mixins read, and a tank class counts what it is
 * filled with. The first test follows a fill from the near pipe's portal source into the tanks of
 * the far pipe's network. The second mirrors a pump's pressure onto the far pipe.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import com.simibubi.create.content.fluids.FlowSource;
import com.simibubi.create.content.fluids.FluidNetwork;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.foundation.ICapabilityProvider;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_create.IPFluidNetworkAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPipeConnectionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.MixinFluidPipeBlock_PortalPipes;
import velretix.imm_ptl.core.compat.mixin_create.MixinFluidPropagator_PortalPipes;
import velretix.imm_ptl.core.compat.mixin_create.MixinPipeConnection_PortalPipes;
import velretix.imm_ptl.core.compat.mixin_create.MixinPumpBlockEntity_PortalPipes;

/** Create fluid pipes through portals: connection, fills passed to the far network, pump pressure mirrored. */
class CreatePortalPipesTest {
    static final BlockPos NEAR = CreatePortalTracksTest.NEAR;
    static final BlockPos FAR = CreatePortalTracksTest.FAR;
    /**
     * One block instance serves both sides and both tests.
     */
    static final PipeBlock PIPE = new PipeBlock();

    /** A straight pipe along z. */
    static final class PipeBlock extends FluidPipeBlock implements EntityBlock {
        PipeBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Each placed PIPE gets its own Pipe block entity, whose transport behaviour pipe()
            // later reads.
            return new Pipe(pos, state);
        }
    }

    static final class Pipe extends SmartBlockEntity {
        Pipe(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            FluidTransportBehaviour transport = new FluidTransportBehaviour(this) {
                @Override
                public boolean canHaveFlowToward(BlockState state, Direction direction) {
                    // Flow is allowed only toward north and south, which matches the two
                    // connections added below.
                    return direction.getAxis() == Direction.Axis.Z;
                }
            };
            // Connection objects fill both z faces, so getConnection results on these faces can be
            // cast to Connection and joined to a network.
            transport.interfaces.put(Direction.NORTH, new Connection(Direction.NORTH));
            transport.interfaces.put(Direction.SOUTH, new Connection(Direction.SOUTH));
            behaviours.add(transport);
        }
    }

    /** Create's pipe face as it is once IPPipeConnectionAccessor is mixed in. */
    static final class Connection extends PipeConnection implements IPPipeConnectionAccessor {
        Connection(Direction side) {
            super(side);
        }

        @Override
        public Optional<FluidNetwork> ip$network() {
            return network;
        }

        void join(FluidNetwork joined) {
            // This sets the protected network field directly, and ip$network then returns it. In
            // these tests it is set only on the far pipe's south face.
            network = Optional.of(joined);
        }
    }

    /** Create's fluid network as it is once IPFluidNetworkAccessor is mixed in, filling the given tanks. */
    static final class Network extends FluidNetwork implements IPFluidNetworkAccessor {
        Network(Tank... tanks) {
            for (Tank tank : tanks) {
                // Every tank becomes a target at FAR's north face, in argument order. The fill
                // test relies on the small tank coming before the large one.
                targets.add(Pair.of(new BlockFace(FAR, Direction.NORTH), tank));
            }
        }

        @Override
        public List<Pair<BlockFace, FlowSource>> ip$targets() {
            // Returns the network's own targets list, which the constructor filled.
            return targets;
        }

        @Override
        public FluidStack ip$fluid() {
            return fluid;
        }
    }

    /** A tank the far network fills, holding up to its capacity. */
    static final class Tank extends FlowSource implements IFluidHandler {
        final int capacity;
        /**
         * The amount grows only on executed fills and never past capacity.
         */
        int amount;

        Tank(int capacity) {
            super(new BlockFace(FAR, Direction.NORTH));
            this.capacity = capacity;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Example: with capacity 30 and amount 0, a request for 100 gives min(100, 30 - 0) =
            // 30. A simulated fill returns the same count but leaves amount as it was.
            int filled = Math.min(resource.getAmount(), capacity - amount);
            if (action.execute()) {
                amount += filled;
            }
            return filled;
        }

        @Override
        public ICapabilityProvider<IFluidHandler> provideHandler() {
            return ICapabilityProvider.of(this);
        }

        @Override
        public FluidStack provideFluid(Predicate<FluidStack> extractionPredicate) {
            return FluidStack.EMPTY;
        }

        @Override
        public boolean isEndpoint() {
            // The tank is an endpoint, and it yields nothing through provideFluid or drain, so
            // fluid only flows into it.
            return true;
        }

        @Override
        public void manageSource(Level world, BlockEntity networkBE) {
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return capacity;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    /** The portal of the track tests with a pipe along z on each side, facing it. */
    static ServerLevel[] portalWithPipes() {
        // Each call builds a new server with TestGame.server(). levels[0] is the near level, and
        // levels[1] is the nether that holds FAR, where pipe(nether, FAR) finds the far pipe.
        ServerLevel[] levels = CreatePortalTracksTest.portalWithTracks(TestGame.server(), Level.NETHER);
        levels[0].setBlockAndUpdate(NEAR, PIPE.defaultBlockState());
        levels[1].setBlockAndUpdate(FAR, PIPE.defaultBlockState());
        return levels;
    }

    static FluidTransportBehaviour pipe(Level level, BlockPos pos) {
        // Returns the transport behaviour of the Pipe block entity at pos, which holds its two
        // connections.
        return BlockEntityBehaviour.get(level, pos, FluidTransportBehaviour.TYPE);
    }

    static boolean answer(Class<?> mixin, String handler, Object... args) throws Exception {
        // The callback is cancellable and is appended as the last argument, where the injector
        // handlers take it.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>(handler, true);
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = cir;
        // No instance is passed, so the handler named here must be static.
        TestGame.handler(null, mixin, handler, all);
        // A handler that does not cancel counts as false. Because && stops early, getReturnValue
        // is then not read.
        return cir.isCancelled() && cir.getReturnValue();
    }

    @Test
    void pipeFacingAPortalConnectsAndPassesFillsToTheFarNetwork() throws Exception {
        ServerLevel level = portalWithPipes()[0];
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        // The block north of NEAR is the placeholder in the portal's opening.
        BlockPos portalBlock = NEAR.relative(Direction.NORTH);
        assertTrue(answer(MixinFluidPipeBlock_PortalPipes.class, "ip$connectToPortal", level, portalBlock,
            level.getBlockState(portalBlock), Direction.NORTH), "a pipe connects to the placeholder it faces");
        // The same placeholder, asked about from the east face, must not count as a connection.
        assertFalse(answer(MixinFluidPipeBlock_PortalPipes.class, "ip$connectToPortal", level, portalBlock,
            level.getBlockState(portalBlock), Direction.EAST), "a placeholder of another axis is no connection");
        CallbackInfoReturnable<Boolean> open = new CallbackInfoReturnable<>("isOpenEnd", true);
        // The handler overwrites the callback's value with false for NEAR's north face.
        TestGame.handler(null, MixinFluidPropagator_PortalPipes.class, "ip$portalIsNoOpenEnd", level, NEAR, Direction.NORTH, open);
        assertFalse(open.getReturnValue(), "the face onto the portal is no open end");

        // Create looks for the source of the face onto the portal: it becomes a portal source fed by the far pipe.
        MixinPipeConnection_PortalPipes connection = new MixinPipeConnection_PortalPipes() { };
        // The anonymous subclass gives an instance of the mixin class. Its side is NORTH, the face
        // onto the portal.
        connection.side = Direction.NORTH;
        // Both source fields are private, so they are set and read by reflection. previousSource
        // is given an empty Optional before the handler runs.
        Field source = MixinPipeConnection_PortalPipes.class.getDeclaredField("source");
        Field previous = MixinPipeConnection_PortalPipes.class.getDeclaredField("previousSource");
        source.setAccessible(true);
        previous.setAccessible(true);
        previous.set(connection, Optional.empty());
        CallbackInfoReturnable<Boolean> found = new CallbackInfoReturnable<>("determineSource", true);
        TestGame.handler(connection, MixinPipeConnection_PortalPipes.class, "ip$portalSource", level, NEAR, found);
        // The callback's value must be true, meaning a source was found for this face.
        assertTrue(found.getReturnValue());
        IPCreatePortalPipes.PortalSource portalSource =
            assertInstanceOf(IPCreatePortalPipes.PortalSource.class, ((Optional<?>) source.get(connection)).orElseThrow());
        // manageSource ties the portal source to the near pipe's block entity before its handler
        // is used.
        portalSource.manageSource(level, level.getBlockEntity(NEAR));

        // The far pipe's network fills two tanks; the small one takes less than its share and the rest goes on.
        Tank small = new Tank(30);
        Tank large = new Tank(1000);
        ((Connection) pipe(nether, FAR).getConnection(Direction.SOUTH)).join(new Network(small, large));
        IFluidHandler passage = portalSource.provideHandler().getCapability();
        // Of the 100 lava, the small tank takes 30 (its full capacity), and the remaining 70 fits
        // in the large tank. The passage therefore reports all 100 as filled.
        assertEquals(100, passage.fill(new FluidStack(Fluids.LAVA, 100), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(30, small.amount);
        assertEquals(70, large.amount);
    }

    @Test
    void pumpPressureAtAPortalFaceReachesTheFarPipe() throws Exception {
        ServerLevel level = portalWithPipes()[0];
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        FluidTransportBehaviour near = pipe(level, NEAR);
        // The near pipe's north face, the one onto the portal, is mapped to false.
        Map<Direction, Boolean> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.NORTH, false);
        // NEAR is the only pipe in the graph, paired with 0 and that face map.
        Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph = Map.of(NEAR, Pair.of(0, faces));
        // This operation plays the call the mixin wraps: it adds pressure to the behaviour given
        // as the first argument, using the direction, flag and amount that follow.
        Operation<Void> addPressure = args -> {
            ((FluidTransportBehaviour) args[0]).addPressure((Direction) args[1], (Boolean) args[2], (Float) args[3]);
            return null;
        };
        // A pump pushes 8 through the near pipe out of its face onto the portal.
        TestGame.handler(new MixinPumpBlockEntity_PortalPipes() { }, MixinPumpBlockEntity_PortalPipes.class, "ip$mirrorThroughPortals",
            near, Direction.NORTH, false, 8f, addPressure, pipeGraph);
        // The near pipe still receives its own pressure of 8, so the handler keeps the wrapped
        // call.
        assertEquals(8f, near.getConnection(Direction.NORTH).getPressure().get(false));

        // The far pipe is pushed in through its face onto the portal and out of its open end.
        FluidTransportBehaviour far = pipe(nether, FAR);
        // The same 8 appears on the far pipe's south face under true and on its north face under
        // false.
        assertEquals(8f, far.getConnection(Direction.SOUTH).getPressure().get(true));
        assertEquals(8f, far.getConnection(Direction.NORTH).getPressure().get(false));
    }
}
