// Stand-in for Sable's SubLevelRemovalReason: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Gone for good. */
    REMOVED,
    /** Its chunks were unloaded; it is kept in storage. */
    UNLOADED
}
