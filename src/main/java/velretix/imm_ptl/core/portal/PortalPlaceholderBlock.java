package velretix.imm_ptl.core.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;

/**
 * The block that fills a portal's opening; AXIS is the axis of the portal's normal. It has no shape: entities pass
 * through it into the portal, and rays reach the portal behind it.
 */
public class PortalPlaceholderBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    
    /**
     * The one shared instance; BreakablePortalEntity compares placed blocks against it by
     * identity.
     */
    public static final PortalPlaceholderBlock instance = new PortalPlaceholderBlock(BlockBehaviour.Properties.of());
    
    public PortalPlaceholderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // X until a placer sets the axis.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The default collision shape follows this one, so entities also pass through the block.
        return Shapes.empty();
    }
    
    /** Tells Create's tracks facing the new placeholder, when Create is loaded. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // A change of state on an existing placeholder is skipped, so tracks only hear of new
        // blocks. The Create check comes before the call so the integration class is only reached
        // when Create is loaded.
        if (!oldState.is(this) && level instanceof ServerLevel serverLevel
            && ModList.get().isLoaded("create")) {
            IPCreatePortalTracks.onPortalBlockPlaced(serverLevel, pos, state.getValue(AXIS));
        }
    }
}
