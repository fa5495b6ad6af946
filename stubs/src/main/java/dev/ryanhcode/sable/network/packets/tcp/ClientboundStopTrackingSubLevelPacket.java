// Stand-in for Sable's ClientboundStopTrackingSubLevelPacket: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.world.level.ChunkPos;

public record ClientboundStopTrackingSubLevelPacket(long plotCoordinate) implements SableTCPPacket {
    public static final Type<ClientboundStopTrackingSubLevelPacket> TYPE = SableTCPPacket.type("stop_tracking");

    @Override
    public Type<ClientboundStopTrackingSubLevelPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(PacketContext context) {
        SubLevelContainer container = SubLevelContainer.getContainer(context.level());
        if (container != null) {
            container.removeSubLevel(ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate), SubLevelRemovalReason.REMOVED);
        }
    }
}
