// Stand-in for Minecraft's SectionPos: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.core;

/**
 * Not a Vec3i here; the game's SectionPos extends Vec3i and inherits its equals and hashCode.
 */
public class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    /** Packs section coordinates as the game does: x and z in 22 bits each, y in 20. */
    /** The packed position of the section holding the block. */
    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    private final int sx;
    private final int sy;
    private final int sz;

    private SectionPos(int x, int y, int z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos p && p.sx == sx && p.sy == sy && p.sz == sz;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong(sx, sy, sz));
    }
}
