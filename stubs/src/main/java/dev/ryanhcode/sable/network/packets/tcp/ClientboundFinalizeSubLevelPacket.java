// Stand-in for Sable's ClientboundFinalizeSubLevelPacket: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.world.level.ChunkPos;

/** All of a ship's chunks have been sent: it gets its render data. */
public record ClientboundFinalizeSubLevelPacket(long plotCoordinate) implements SableTCPPacket {
    public static final Type<ClientboundFinalizeSubLevelPacket> TYPE = SableTCPPacket.type("finalize");

    @Override
    public Type<ClientboundFinalizeSubLevelPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(PacketContext context) {
        SubLevelContainer container = SubLevelContainer.getContainer(context.level());
        if (container != null && container.getSubLevel(ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate)) instanceof ClientSubLevel ship) {
            ship.updateRenderData();
            ship.setFinalized(true);
        }
    }
}
