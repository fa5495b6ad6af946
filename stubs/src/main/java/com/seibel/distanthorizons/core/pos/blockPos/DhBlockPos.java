// Stand-in for Distant Horizons' core block position: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.pos.blockPos;

public class DhBlockPos {
    public final int x;
    public final int y;
    public final int z;

    public DhBlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
