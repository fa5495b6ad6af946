// Stand-in for Minecraft's EnumProperty: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) {
        super(name, clazz);
    }

    @Override
    public java.util.Collection<T> getPossibleValues() {
        return java.util.List.of(getValueClass().getEnumConstants());
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz);
    }
}
