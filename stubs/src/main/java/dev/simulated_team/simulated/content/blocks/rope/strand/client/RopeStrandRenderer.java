// Stand-in for Create Simulated's RopeStrandRenderer: the mod is not served by any registry here; only what this mod names
// in a mixin. Nothing is drawn.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import org.joml.Vector3d;

public class RopeStrandRenderer {
    /** A point of the rope as drawn. */
    public record RopeRenderPoint(Vector3d position) {
    }
}
