// Stand-in for Minecraft's VoxelShape: the game is the host and is not rebuilt here; only the members this mod calls.
// A shape is the union of its boxes, in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The twelve edges of each box. */
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        // Walks each box's twelve edges and repeats shared ones. The game merges edges.
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX};
            double[] ys = {b.minY, b.maxY};
            double[] zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) {
                    action.consume(b.minX, y, z, b.maxX, y, z);
                }
            }
            for (double x : xs) {
                for (double z : zs) {
                    action.consume(x, b.minY, z, x, b.maxY, z);
                }
            }
            for (double x : xs) {
                for (double y : ys) {
                    action.consume(x, y, b.minZ, x, y, b.maxZ);
                }
            }
        }
    }
}
