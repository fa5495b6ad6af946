// Stand-in for Sable's ClientboundSableSnapshotInfoDualPacket: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import foundry.veil.api.network.handler.PacketContext;

public record ClientboundSableSnapshotInfoDualPacket(int msSinceLast, int interpolationTick, boolean reset) implements SableTCPPacket {
    public static final Type<ClientboundSableSnapshotInfoDualPacket> TYPE = SableTCPPacket.type("snapshot_info");

    @Override
    public Type<ClientboundSableSnapshotInfoDualPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(PacketContext context) {
        if (SubLevelContainer.getContainer(context.level()) instanceof ClientSubLevelContainer container) {
            container.getInterpolation().mostRecentInterpolationTick = interpolationTick;
        }
    }
}
