package velretix.imm_ptl.core.network;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;
import velretix.imm_ptl.core.mixin.common.packet_redirection.MixinServerCommonPacketListenerImpl;
import velretix.imm_ptl.core.mixin.common.position_sync.MixinClientboundPlayerPositionPacket;

/**
 * A player's connection as the game has it with the core's mixins applied: a position packet carries what
 * MixinClientboundPlayerPositionPacket adds, and every packet goes through MixinServerCommonPacketListenerImpl's
 * handler before it is kept as sent.
 */
public class HookedConnection extends ServerGamePacketListenerImpl {
    /** The send hook, whose {@code this} is the player's connection. */
    private static class Hook extends MixinServerCommonPacketListenerImpl implements ServerPlayerConnection {
        /**
         * Because Hook extends the mixin class, the handler can run with this object as its this;
         * ServerPlayerConnection supplies the player.
         */
        private final ServerPlayer player;

        Hook(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public ServerPlayer getPlayer() {
            return player;
        }
    }

    /** A position packet with the members MixinClientboundPlayerPositionPacket adds ({@link #added}). */
    public static class PositionPacket extends ClientboundPlayerPositionPacket implements IEPlayerPositionLookS2CPacket {
        public final MixinClientboundPlayerPositionPacket added = new MixinClientboundPlayerPositionPacket();

        public PositionPacket(ClientboundPlayerPositionPacket packet) {
            // Only position, rotation and id are copied; the dimension lives in added, not in
            // these fields.
            super(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot(), packet.getId());
        }

        @Override
        public ResourceKey<Level> ip_getPlayerDimension() {
            return added.ip_getPlayerDimension();
        }

        @Override
        public void ip_setPlayerDimension(ResourceKey<Level> dimension) {
            added.ip_setPlayerDimension(dimension);
        }
    }

    private final Hook hook;

    private HookedConnection(ServerPlayer player) {
        super(player);
        hook = new Hook(player);
    }

    /** Gives the player this connection. */
    public static HookedConnection install(ServerPlayer player) {
        HookedConnection connection = new HookedConnection(player);
        // Replacing player.connection routes every later send through this class.
        player.connection = connection;
        return connection;
    }

    @Override
    public void send(Packet<?> packet, PacketSendListener listener) {
        // Plain position packets are wrapped so they can carry a dimension; a packet that is
        // already wrapped is sent as it is.
        if (packet instanceof ClientboundPlayerPositionPacket position && !(position instanceof PositionPacket)) {
            packet = new PositionPacket(position);
        }
        // The handler runs with hook as its this. Whatever it returns, which may be a different
        // packet, is what gets sent.
        super.send((Packet<?>) TestGame.handler(hook, MixinServerCommonPacketListenerImpl.class, "ip_redirectIfForced", packet), listener);
    }
}
