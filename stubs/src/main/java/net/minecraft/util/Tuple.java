// Stand-in for Minecraft's Tuple: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.util;

public class Tuple<A, B> {
    /**
     * The values are dropped here; the game's Tuple keeps them for getA and getB.
     */
    public Tuple(A a, B b) {
    }
}
