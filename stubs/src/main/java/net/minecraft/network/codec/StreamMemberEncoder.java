// Stand-in for Minecraft's StreamMemberEncoder: the game is the host and is not rebuilt here; only the members this mod calls.
// An encoder written as a method of the value (value.write(buffer)).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
