// Stand-in for Sable's LevelReusedVectors: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.math;

public class LevelReusedVectors {
}
