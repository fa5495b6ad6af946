// Stand-in for Distant Horizons' core matrix helper: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.util.math;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import org.joml.Matrix4f;

public class DhMat4f {
    /** The API matrix as a JOML matrix (JOML's set takes column-major values, hence the transpose). */
    public static Matrix4f createJomlMatrix(DhApiMat4f matrix) {
        return new Matrix4f().set(matrix.values).transpose();
    }
}
