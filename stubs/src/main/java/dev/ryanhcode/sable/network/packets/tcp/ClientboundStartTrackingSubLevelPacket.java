// Stand-in for Sable's ClientboundStartTrackingSubLevelPacket: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.packets.tcp;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.world.level.ChunkPos;

/** A ship the client starts to see, in the plot at {@code plotCoordinate}. */
public record ClientboundStartTrackingSubLevelPacket(long plotCoordinate, UUID subLevelID, Pose3d pose) implements SableTCPPacket {
    public static final Type<ClientboundStartTrackingSubLevelPacket> TYPE = SableTCPPacket.type("start_tracking");

    @Override
    public Type<ClientboundStartTrackingSubLevelPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(PacketContext context) {
        if (SubLevelContainer.getContainer(context.level()) instanceof ClientSubLevelContainer container) {
            container.allocateSubLevel(subLevelID, ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate), pose);
        }
    }
}
