// Stand-in for Physics Mod's Iris bridge: the mod is not served by any registry here; only the members this mod calls.
// It holds the ocean program; reloading drops it (no shaders are compiled here).
package net.diebuddies.compat;

import net.minecraft.client.renderer.ShaderInstance;

public class Iris {
    private static ShaderInstance oceanProgram;

    public static ShaderInstance getOceanProgram() {
        return oceanProgram;
    }

    public static void reloadOceanShaders() {
        oceanProgram = null;
    }
}
