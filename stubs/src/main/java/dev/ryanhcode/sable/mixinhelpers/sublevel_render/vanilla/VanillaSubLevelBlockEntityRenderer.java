// Stand-in for Sable's VanillaSubLevelBlockEntityRenderer: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

public class VanillaSubLevelBlockEntityRenderer {
}
