// Stand-in for Voxy's viewport selector (makes viewports with its creator): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core.rendering;

import java.util.function.Supplier;

public class ViewportSelector<T extends Viewport<T>> {
    private final Supplier<T> creator;

    public ViewportSelector(Supplier<T> creator) {
        this.creator = creator;
    }
}
