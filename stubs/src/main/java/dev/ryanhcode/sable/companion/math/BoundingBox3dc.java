// Stand-in for Sable's BoundingBox3dc: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
