// Stand-in for Voxy's off-heap memory buffer (a parameter type of MipGen.putTextures): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.common.util;

public class MemoryBuffer {
}
