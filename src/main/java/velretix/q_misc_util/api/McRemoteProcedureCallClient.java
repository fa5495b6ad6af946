package velretix.q_misc_util.api;

import net.neoforged.neoforge.network.PacketDistributor;

import velretix.q_misc_util.ImplRemoteProcedureCall;

/**
 * Calls a method on the server by name, from the client: {@code "package.Outer.RemoteCallables.method"}, a public
 * static method of a nested class called {@code RemoteCallables} whose first parameter is the calling
 * {@code ServerPlayer}, followed by the arguments given here.
 */
public final class McRemoteProcedureCallClient {
    private McRemoteProcedureCallClient() {
    }
    
    public static void tellServerToInvoke(String methodPath, Object... arguments) {
        // Do not pass the player; the server puts the sending player first itself.
        PacketDistributor.sendToServer(ImplRemoteProcedureCall.createC2SPacket(methodPath, arguments));
    }
}
