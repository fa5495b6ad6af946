package velretix.imm_ptl.core.portal.nether_portal;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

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
            // Without a block there would be no anchor to pick.
            throw new IllegalArgumentException("a portal shape needs at least one block");
        }
        // Copied so that later changes to the caller's set do not reach the shape.
        this.area = Set.copyOf(area);
        this.axis = axis;
        // BlockPos order compares y first, so the anchor is a lowest block (ties broken by z, then
        // x).
        this.anchor = area.stream().min(Comparator.naturalOrder()).orElseThrow();
        Set<BlockPos> frame = new HashSet<>();
        for (BlockPos pos : this.area) {
            for (Direction direction : Direction.values()) {
                // Only directions within the layer count, and diagonals are never visited, so
                // corners stay out. Example: a 2 × 3 area gives 2 + 2 + 3 + 3 = 10 frame blocks.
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
    
    /** The area as x, y, z triples and the axis, as saved with the portal. */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Flat x, y, z triples in the set's iteration order, which is not fixed.
        tag.putIntArray("area", area.stream().flatMapToInt(pos -> IntStream.of(pos.getX(), pos.getY(), pos.getZ())).toArray());
        tag.putString("axis", axis.name());
        return tag;
    }
    
    public static BlockPortalShape fromTag(CompoundTag tag) {
        int[] coordinates = tag.getIntArray("area");
        Set<BlockPos> area = new HashSet<>();
        // Only whole triples are read.
        for (int i = 0; i + 2 < coordinates.length; i += 3) {
            area.add(new BlockPos(coordinates[i], coordinates[i + 1], coordinates[i + 2]));
        }
        // The axis is read by enum name, as toTag wrote it.
        return new BlockPortalShape(area, Direction.Axis.valueOf(tag.getString("axis")));
    }
}
