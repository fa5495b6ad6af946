// Stand-in for Iris's CapturedRenderingState: the mod is not served by any registry here; holds the id of the block
// entity being rendered.
package net.irisshaders.iris.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
    private int currentRenderedBlockEntity;

    public void setCurrentBlockEntity(int entity) {
        currentRenderedBlockEntity = entity;
    }
}
