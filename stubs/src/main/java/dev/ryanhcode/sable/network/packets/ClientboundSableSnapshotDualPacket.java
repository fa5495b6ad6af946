// Stand-in for Sable's ClientboundSableSnapshotDualPacket (ship poses of one tick): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.packets;

import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3f;

public record ClientboundSableSnapshotDualPacket(int interpolationTick, List<Entry> entries) implements SableTCPPacket {
    public static final Type<ClientboundSableSnapshotDualPacket> TYPE = SableTCPPacket.type("snapshot");

    @Override
    public Type<ClientboundSableSnapshotDualPacket> type() {
        return TYPE;
    }

    /** Each ship keeps the pose in its snapshot buffer. */
    @Override
    public void handle(PacketContext context) {
        SubLevelContainer container = SubLevelContainer.getContainer(context.level());
        for (Entry entry : entries) {
            if (container != null && container.getSubLevel(ChunkPos.getX(entry.plotCoordinate()), ChunkPos.getZ(entry.plotCoordinate())) instanceof ClientSubLevel ship) {
                synchronized (ship.getInterpolator().buffer) {
                    ship.getInterpolator().buffer.add(new SubLevelSnapshotInterpolator.Snapshot(interpolationTick, entry.pose()));
                }
            }
        }
    }

    public record Entry(long plotCoordinate, Pose3d pose, Vector3f linearVelocity, Vector3f angularVelocity) {
    }
}
