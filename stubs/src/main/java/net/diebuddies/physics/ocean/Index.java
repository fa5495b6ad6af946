// Stand-in for Physics Mod's ocean Index: the mod is not served by any registry here; packs a column's chunk x and z
// into one key.
package net.diebuddies.physics.ocean;

public class Index {
    public static long oceanLayerChunk(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    static long chunk(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }
}
