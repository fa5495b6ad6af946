// Stand-in for Minecraft's SectionBufferBuilderPack (the buffers a chunk section is compiled into): the game is the
// host and is not rebuilt here; only its identity matters to this mod.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    /**
     * Frees no buffers, unlike the game's.
     */
    @Override
    public void close() {
    }
}
