// Stand-in for Voxy's mip map generator (putTextures is a mixin target named by string): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core.model;

public class MipGen {
}
