// Stand-in for Create's AllPortalTracks: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.trains.track;

public class AllPortalTracks {
    /** Registers Create's own portal-track providers; those for the vanilla nether and end portals are not rebuilt here. */
    public static void registerDefaults() {
    }
}
