// Stand-in for Minecraft's StreamEncoder: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
