package velretix.imm_ptl.core.portal.nether_portal;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The blocks of a block-framed portal: its area (one layer across {@code axis}, the axis of its normal), the frame
 * blocks next to the area in that layer (without the corners) and the lowest area block as anchor.
 */
public class BlockPortalShape {
    public final Set<BlockPos> area;
    public final Direction.Axis axis;
    public final Set<BlockPos> frameAreaWithoutCorner;
    public final BlockPos anchor;
    
    public BlockPortalShape(Set<BlockPos> area, Direction.Axis axis) {
        if (area.isEmpty()) {
            throw new IllegalArgumentException("a portal shape needs at least one block");
        }
        this.area = Set.copyOf(area);
        this.axis = axis;
        this.anchor = area.stream().min(Comparator.naturalOrder()).orElseThrow();
        Set<BlockPos> frame = new HashSet<>();
        for (BlockPos pos : this.area) {
            for (Direction direction : Direction.values()) {
                if (direction.getAxis() != axis) {
                    BlockPos neighbour = pos.relative(direction);
                    if (!this.area.contains(neighbour)) {
                        frame.add(neighbour);
                    }
                }
            }
        }
        this.frameAreaWithoutCorner = Set.copyOf(frame);
    }
}
