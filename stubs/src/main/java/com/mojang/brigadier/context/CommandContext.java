// Stand-in for Mojang's Brigadier CommandContext: the library is not served by any registry here; only the members
// this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
