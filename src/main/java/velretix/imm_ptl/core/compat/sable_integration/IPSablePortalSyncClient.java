package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.tcp.SableTCPPacket;

import foundry.veil.api.network.handler.ClientPacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.q_misc_util.dimension.DimensionIntId;

// portal-side-world client sync: sable sub-level payloads addressed to a
// dimension other than the player's are applied with a context whose level()
// is that dimension's client world.
final class IPSablePortalSyncClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static boolean appliedLogged = false;

    // set while ticking the portal sides, guards the loop below against
    // re-entry
    private static boolean inPortalTick = false;
    private static boolean tickErrorLogged = false;

    private IPSablePortalSyncClient() {}

    // returns true only when the payload was delivered to a portal-side world
    // (so the caller can cancel normal handling); for anything else it
    // returns false and normal handling runs.
    static boolean handle(int dimId, Packet<?> packet) {
        Minecraft client = Minecraft.getInstance();
        // Packets that arrive off the client thread are left to normal handling, because the
        // target world and the local player may only be touched on that thread.
        if (client == null || !client.isSameThread()) {
            return false;
        }

        if (!(packet instanceof ClientboundCustomPayloadPacket custom_packet)) {
            return false;
        }
        CustomPacketPayload payload = custom_packet.payload();

        if (!(payload instanceof SableTCPPacket sable_packet)) {
            return false;
        }

        LocalPlayer player = client.player;
        if (player == null) {
            return false;
        }

        // An unknown integer id maps to null rather than throwing, so a packet for a dimension
        // this client doesn't know falls through to normal handling.
        ResourceKey<Level> dim_key = DimensionIntId.getClientMap()
            .fromIntegerIdNullable(dimId);
        if (dim_key == null) {
            return false;
        }

        ClientLevel target = ClientWorldLoader.getOptionalWorld(dim_key);
        // world not loaded: leave the packet to normal handling
        if (target == null) {
            return false;
        }

        // not a portal-side world: let sable handle it normally, unchanged
        if (target == player.level()) {
            return false;
        }

        // applies the sub-level data to the portal-side container only
        sable_packet.handle(new PortalSideContext(target));

        // Logs only the first delivery, so steady packet traffic doesn't flood the log.
        if (!appliedLogged) {
            appliedLogged = true;
            LOGGER.debug(
                "[IPShipThroughPortal] client is applying sable sub-level " +
                    "data to the portal-side world {}",
                dim_key.location()
            );
        }
        return true;
    }

    // ticks the sable sub-level containers of every loaded client world other
    // than the player's own
    static void tickPortalSideWorlds() {
        // The flag is set before the loop and cleared in finally, so a container tick that calls
        // back in returns at once instead of recursing.
        if (inPortalTick) {
            return; // reentrant
        }
        Minecraft client = Minecraft.getInstance();
        // Nothing is ticked while paused, which keeps portal-side sub-levels in step with the
        // player's own world.
        if (client == null || !client.isSameThread() || client.isPaused()) {
            return;
        }
        LocalPlayer player = client.player;
        if (player == null || !ClientWorldLoader.getIsInitialized()) {
            return;
        }
        Level player_level = player.level();

        inPortalTick = true;
        try {
            for (ClientLevel target : ClientWorldLoader.getClientWorlds()) {
                // The player's own world is skipped because its container is ticked by the normal
                // path; ticking it here too would advance it twice.
                if (target == null || target == player_level) {
                    continue;
                }
                // Each world is caught separately, so one failing container doesn't stop the rest
                // from being ticked.
                try {
                    ClientSubLevelContainer container =
                        SubLevelContainer.getContainer(target);
                    // containers without sub-levels are skipped
                    if (container != null && !container.getAllSubLevels().isEmpty()) {
                        container.tick();
                    }
                }
                catch (Throwable e) {
                    // Only the first failure is logged; later ones are swallowed silently every
                    // tick.
                    if (!tickErrorLogged) {
                        tickErrorLogged = true;
                        LOGGER.warn(
                            "[IPShipThroughPortal] portal-side container " +
                                "tick failed: {}", e.toString()
                        );
                    }
                }
            }
        }
        finally {
            inPortalTick = false;
        }
    }

    // a minimal ClientPacketContext whose level() is the portal-side world.
    // serverbound packets go over the main connection; disconnect is ignored.
    private static final class PortalSideContext implements ClientPacketContext {
        private final ClientLevel target;

        PortalSideContext(ClientLevel target) {
            this.target = target;
        }

        public Minecraft client() {
            return Minecraft.getInstance();
        }

        @Override
        public LocalPlayer player() {
            // Always the real local player, even though level() is a different world, so a handler
            // that compares player.level() with level() will see them differ.
            return Minecraft.getInstance().player;
        }

        @Override
        public Level level() {
            return target;
        }

        public Packet<?> createPacket(CustomPacketPayload payload) {
            return new ServerboundCustomPayloadPacket(payload);
        }

        /**
         * The send listener is never invoked, and the packet is dropped when there is no
         * connection.
         */
        public void sendPacket(Packet<?> packet, PacketSendListener listener) {
            // sent over the main connection, if there is one
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) {
                conn.send(packet);
            }
        }

        public void disconnect(Component reason) {
            // ignored
        }
    }
}
