// Stand-in for Sable's SubLevelEmbedding: the mod is not served by any registry here; only the members this mod calls.
// The Flywheel embedding a ship's block-entity visuals are drawn in.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

public record SubLevelEmbedding(VisualEmbedding embedding) {
}
