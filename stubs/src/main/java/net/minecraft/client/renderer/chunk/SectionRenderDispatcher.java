// Stand-in for Minecraft's SectionRenderDispatcher (compiles chunk sections for drawing): the game is the host and is
// not rebuilt here; it holds its level and its fixed buffer pack.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;

public class SectionRenderDispatcher {
    private ClientLevel level;
    private final SectionBufferBuilderPack fixedBuffers;

    public SectionRenderDispatcher(ClientLevel level, SectionBufferBuilderPack fixedBuffers) {
        this.level = level;
        this.fixedBuffers = fixedBuffers;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }
}
