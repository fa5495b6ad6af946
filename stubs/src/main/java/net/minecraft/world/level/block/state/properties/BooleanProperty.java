// Stand-in for Minecraft's BooleanProperty: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    @Override
    public java.util.Collection<Boolean> getPossibleValues() {
        return java.util.List.of(true, false);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
