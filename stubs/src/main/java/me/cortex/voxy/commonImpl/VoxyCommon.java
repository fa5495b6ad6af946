// Stand-in for Voxy's common instance holder (shutdownInstance is a mixin target named by string): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.commonImpl;

public class VoxyCommon {
}
