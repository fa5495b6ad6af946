// Stand-in for Distant Horizons' core double vector: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.util.math;

public class DhVec3d {
    public final double x;
    public final double y;
    public final double z;

    public DhVec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
