// Stand-in for Create's TrackGraph: the mod is not served by any registry here; only the members this mod calls.
// Only named as a parameter type by this mod.
package com.simibubi.create.content.trains.graph;

public class TrackGraph {
}
