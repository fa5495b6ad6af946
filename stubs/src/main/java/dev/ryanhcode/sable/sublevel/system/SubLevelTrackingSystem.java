// Stand-in for Sable's SubLevelTrackingSystem (syncs ships to the players near them): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class SubLevelTrackingSystem implements SubLevelObserver {
    private final ServerLevel level;
    private int interpolationTick;

    public SubLevelTrackingSystem(ServerLevel level) {
        this.level = level;
    }

    public int getInterpolationTick() {
        return interpolationTick;
    }

    @Override
    public void tick(SubLevelContainer container) {
        interpolationTick++;
    }

    @Override
    public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            serverSubLevel.getTrackingPlayers().clear();
        }
    }

    /** Starts tracking the ship for the player. */
    private void sendFullSync(ServerPlayer player, ServerSubLevel subLevel, CustomPacketPayload payload) {
        subLevel.getTrackingPlayers().add(player.getUUID());
    }

    /** The id a ship is known by on clients: its packed plot coordinates. */
    private static long getSubLevelLong(ServerSubLevel subLevel, SubLevelContainer container) {
        ChunkPos plotPos = subLevel.getPlot().plotPos;
        return ChunkPos.asLong(plotPos.x, plotPos.z);
    }
}
