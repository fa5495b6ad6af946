// Stand-in for Minecraft's BlockPos: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i pos) {
        this(pos.getX(), pos.getY(), pos.getZ());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Position position) {
        return containing(position.x(), position.y(), position.z());
    }

    /** Every position in the box between the two corners, both included, x fastest. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        // Unlike the game's betweenClosed, which lazily hands out one mutable cursor that moves on
        // each step, this stub builds every position up front as a separate BlockPos. Here,
        // keeping an element without calling immutable() is harmless; in the game it would change
        // as iteration goes on.
        java.util.List<BlockPos> all = new java.util.ArrayList<>();
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    all.add(new BlockPos(x, y, z));
                }
            }
        }
        return all;
    }

    public BlockPos offset(Vec3i by) {
        return offset(by.getX(), by.getY(), by.getZ());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        Vec3i n = direction.getNormal();
        return offset(n.getX(), n.getY(), n.getZ());
    }

    /** Packs the position as the game does: x and z in 26 bits each, y in 12. */
    public long asLong() {
        return ((long) getX() & 0x3FFFFFFL) << 38 | ((long) getY() & 0xFFFL) | ((long) getZ() & 0x3FFFFFFL) << 12;
    }

    public BlockPos immutable() {
        return this;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static int getX(long packed) {
        return (int) (packed << 0 >> 38);
    }

    public static int getY(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int getZ(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos().set(getX(), getY(), getZ());
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        private int mx;
        private int my;
        private int mz;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            mx = x;
            my = y;
            mz = z;
            return this;
        }

        @Override
        public int getX() {
            return mx;
        }

        @Override
        public int getY() {
            return my;
        }

        @Override
        public int getZ() {
            return mz;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(mx, my, mz);
        }

        public MutableBlockPos move(Direction direction) {
            return set(mx + direction.getStepX(), my + direction.getStepY(), mz + direction.getStepZ());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Vec3i v && v.getX() == mx && v.getY() == my && v.getZ() == mz;
        }

        @Override
        public int hashCode() {
            return (my + mz * 31) * 31 + mx;
        }
    }
}
