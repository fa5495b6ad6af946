// Stand-in for Minecraft's PalettedContainer: the game is the host and is not rebuilt here; the 16x16x16 values of a
// section, kept in a plain array.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    private final Object[] values = new Object[4096];

    public PalettedContainer(T fill) {
        java.util.Arrays.fill(values, fill);
    }

    private PalettedContainer(Object[] values) {
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[(y << 8) | (z << 4) | x];
    }

    public void set(int x, int y, int z, T value) {
        values[(y << 8) | (z << 4) | x] = value;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(values);
    }
}
