// Stand-in for Physics Mod's StarterClient: the mod is not served by any registry here; only the flags this mod reads
// or writes.
package net.diebuddies.physics;

public class StarterClient {
    public static boolean iris;
    public static boolean immersivePortals;
}
