// Stand-in for Sable's BlockEntitySubLevelActor: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelActor {
}
