package velretix.q_misc_util.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import velretix.q_misc_util.ImplRemoteProcedureCall;

/**
 * Calls a method on a player's client by name: {@code "package.Outer.RemoteCallables.method"}, a public static method
 * of a nested class called {@code RemoteCallables}, which the client invokes with the arguments given here (see
 * {@link ImplRemoteProcedureCall} for the argument types that can be sent).
 */
public final class McRemoteProcedureCall {
    private McRemoteProcedureCall() {
    }
    
    public static void tellClientToInvoke(ServerPlayer player, String methodPath, Object... arguments) {
        // An argument of a type that cannot be sent throws here, before anything is sent. A wrong
        // method path is only logged on the client, not reported back.
        PacketDistributor.sendToPlayer(player, ImplRemoteProcedureCall.createS2CPacket(methodPath, arguments));
    }
}
