// Stand-in for Create Simulated's SimTags: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.index;

public class SimTags {
}
