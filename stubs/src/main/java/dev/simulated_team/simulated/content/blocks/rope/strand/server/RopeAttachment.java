// Stand-in for Create Simulated's RopeAttachment (one end of a rope: a block, maybe on a ship): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** {@code subLevelID} is null for a block in the world. */
public record RopeAttachment(RopeAttachmentPoint point, UUID subLevelID, BlockPos blockAttachment) {
}
