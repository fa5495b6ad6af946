// Stand-in for Voxy's viewport (a view's matrices and GPU buffers; freed with delete): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core.rendering;

public abstract class Viewport<A extends Viewport<A>> {
    /** Frees the viewport's GPU buffers; nothing reaches a GPU here. */
    public void delete() {
    }
}
