package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.network.PacketRedirection;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Moves a player who rode a carriage with Immersive Portals' seamless player teleport.
 */
public final class IPCreateRiderTeleport {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPCreateRiderTeleport() {
    }

    /**
     * Force-teleports the player to the given position in the given level.
     *
     * @return false if the teleport failed and the caller should fall back to the vanilla teleport
     */
    public static boolean teleport(
        ServerPlayer player,
        @Nullable Entity leftCarriage,
        ServerLevel destLevel,
        double x, double y, double z
    ) {
        // Any throwable is caught here, so a failing seamless path falls back to the vanilla
        // teleport instead of breaking the caller.
        try {
            // the carriage no longer carries the player: send its passenger list so the client unmounts too
            if (leftCarriage != null && !leftCarriage.hasPassenger(player)) {
                // This is sent redirected in the carriage's own dimension so the client applies it
                // to that level's entity, which may not be the player's current level.
                PacketRedirection.sendRedirectedMessage(
                    player, leftCarriage.level().dimension(), new ClientboundSetPassengersPacket(leftCarriage)
                );
            }

            // This runs only after the unmount packet, so the client drops the vehicle before it
            // sees the move.
            ServerTeleportationManager.of(player.server).forceTeleportPlayer(
                player, destLevel.dimension(), new Vec3(x, y, z)
            );

            LOGGER.info(
                "[IPTrainRider] moved {} to {} {} {} {} with IP's seamless teleport (left carriage {})",
                player.getName().getString(), destLevel.dimension().location(), x, y, z,
                leftCarriage != null ? leftCarriage.getId() : "unknown"
            );

            return true;
        }
        catch (Throwable t) {
            LOGGER.warn("[IPTrainRider] seamless rider teleport failed; using vanilla teleport", t);
            return false;
        }
    }
}
