// Stand-in for Minecraft's RenderStateShard: the game is the host and is not rebuilt here; a named piece of render
// state; nothing is set up in GL.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
