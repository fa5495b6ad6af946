package velretix.imm_ptl.core.portal;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** The block that fills a portal's opening; AXIS is the axis of the portal's normal. */
public class PortalPlaceholderBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    
    public static final PortalPlaceholderBlock instance = new PortalPlaceholderBlock(BlockBehaviour.Properties.of());
    
    public PortalPlaceholderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }
}
