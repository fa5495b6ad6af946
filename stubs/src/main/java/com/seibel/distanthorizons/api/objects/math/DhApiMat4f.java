// Stand-in for Distant Horizons' API 4x4 matrix (row-major values): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api.objects.math;

public class DhApiMat4f {
    /** m[row * 4 + column] */
    public final float[] values;

    public DhApiMat4f(float[] rowMajorValues) {
        this.values = rowMajorValues.clone();
    }
}
