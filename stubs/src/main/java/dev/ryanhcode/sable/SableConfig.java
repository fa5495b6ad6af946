// Stand-in for Sable's SableConfig: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable;

import java.util.function.DoubleSupplier;

public final class SableConfig {
    /** How far from a player ships are synced to it, in blocks. */
    public static final DoubleSupplier SUB_LEVEL_TRACKING_RANGE = () -> 256.0;

    private SableConfig() {
    }
}
