// Stand-in for Create's TrackBlock: the mod is not served by any registry here; only the members this mod calls.
// Flat track pieces only: no curves, slopes, girders or graph propagation.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.simibubi.create.api.contraption.train.PortalTrackProvider;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

public class TrackBlock extends Block implements EntityBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");

    public TrackBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE, HAS_BE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }

    /** Create's own linking through the portals of its registry; not rebuilt here. */
    protected void connectToPortal(ServerLevel level, BlockPos pos, BlockState state) {
    }

    /** A portal end whose portal block is gone (no provider for the block in front) is removed. */
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        TrackShape shape = state.getValue(SHAPE);
        if (shape.isPortal() && direction == portalSide(shape) && PortalTrackProvider.REGISTRY.get(neighbour.getBlock()) == null) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** The node locations at the ends of this piece, where the graph walk goes on. */
    public Collection<TrackNodeLocation.DiscoveredLocation> getConnected(BlockGetter world, BlockPos pos, BlockState state, boolean linear, TrackNodeLocation connectedTo) {
        // linear and connectedTo are ignored, and neither curves nor a portal end's bound far side
        // are followed, unlike Create.
        Level level = world instanceof Level l ? l : null;
        Vec3 center = Vec3.atBottomCenterOf(pos).add(0, getElevationAtCenter(world, pos, state), 0);
        List<TrackNodeLocation.DiscoveredLocation> list = new ArrayList<>();
        for (Vec3 axis : getTrackAxes(world, pos, state)) {
            list.add(new TrackNodeLocation.DiscoveredLocation(level, center.add(axis.scale(0.5))));
            list.add(new TrackNodeLocation.DiscoveredLocation(level, center.add(axis.scale(-0.5))));
        }
        return list;
    }

    /** Flat pieces lie on the block's floor. */
    public double getElevationAtCenter(BlockGetter world, BlockPos pos, BlockState state) {
        return 0;
    }

    public List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state) {
        return state.getValue(SHAPE).getAxes();
    }

    private static Direction portalSide(TrackShape shape) {
        Vec3 axis = shape.getAxes().get(0);
        return Direction.getNearest(axis.x, axis.y, axis.z);
    }
}
