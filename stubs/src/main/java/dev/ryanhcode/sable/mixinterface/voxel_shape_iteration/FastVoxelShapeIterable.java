// Stand-in for Sable's FastVoxelShapeIterable: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.voxel_shape_iteration;

import java.util.Iterator;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

public interface FastVoxelShapeIterable {
    Iterator<BoundingBox3dc> sable$allBoxes();
}
