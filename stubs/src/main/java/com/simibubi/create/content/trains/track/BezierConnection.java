// Stand-in for Create's BezierConnection: the mod is not served by any registry here; only the members this mod calls.
// A curved track between two nodes; only its presence matters to this mod.
package com.simibubi.create.content.trains.track;

public class BezierConnection {
}
