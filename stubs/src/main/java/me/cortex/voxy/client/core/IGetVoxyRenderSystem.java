// Stand-in for Voxy's interface its mixin adds to the level renderer: the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core;

public interface IGetVoxyRenderSystem {
    VoxyRenderSystem voxy$getRenderSystem();

    void voxy$shutdownRenderer();

    void voxy$createRenderer();
}
