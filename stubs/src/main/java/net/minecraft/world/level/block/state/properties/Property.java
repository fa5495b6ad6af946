// Stand-in for Minecraft's block-state property: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Equal only when the same object here; the game's compares name and class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public abstract java.util.Collection<T> getPossibleValues();

    public Class<T> getValueClass() {
        return clazz;
    }

    @Override
    public String toString() {
        return name;
    }
}
