// Stand-in for Sable's mod class: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
