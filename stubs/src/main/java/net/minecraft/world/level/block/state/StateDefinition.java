// Stand-in for Minecraft's StateDefinition: the game is the host and is not rebuilt here; only the members this mod
// calls. The states a block can be in.
package net.minecraft.world.level.block.state;

import java.util.List;

public class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(List<S> states) {
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return states;
    }
}
