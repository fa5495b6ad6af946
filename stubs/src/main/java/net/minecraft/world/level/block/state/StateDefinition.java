// Stand-in for Minecraft's StateDefinition: the game is the host and is not rebuilt here; only the members this mod
// calls. The states a block can be in; its Builder collects the properties a block declares.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(List<S> states) {
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public static class Builder<O, S> {
        public final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... added) {
            // Duplicates are kept here; the game's builder throws.
            properties.addAll(List.of(added));
            return this;
        }
    }
}
