// Stand-in for Iris's BlockEntityRenderStateShard: the mod is not served by any registry here; only the members this
// mod calls.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;

public final class BlockEntityRenderStateShard extends RenderStateShard {
    public static final BlockEntityRenderStateShard INSTANCE = new BlockEntityRenderStateShard();

    private BlockEntityRenderStateShard() {
        super("iris:is_block_entity");
    }
}
