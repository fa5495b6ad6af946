// Stand-in for Create Simulated's RopeAttachmentPoint: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public enum RopeAttachmentPoint {
    START, END
}
