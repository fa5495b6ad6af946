// Stand-in for Iris's OuterWrappedRenderType: the mod is not served by any registry here; a render type wrapped with
// one extra state shard.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public class OuterWrappedRenderType extends RenderType {
    private final RenderType wrapped;
    private final RenderStateShard extra;

    private OuterWrappedRenderType(String name, RenderType wrapped, RenderStateShard extra) {
        super(name);
        this.wrapped = wrapped;
        this.extra = extra;
    }

    public static OuterWrappedRenderType wrapExactlyOnce(String name, RenderType wrapped, RenderStateShard extra) {
        if (wrapped instanceof OuterWrappedRenderType outer && outer.extra == extra) {
            return outer;
        }
        return new OuterWrappedRenderType(name, wrapped, extra);
    }
}
