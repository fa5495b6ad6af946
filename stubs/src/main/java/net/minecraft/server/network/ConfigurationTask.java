// Stand-in for Minecraft's ConfigurationTask: the game is the host and is not rebuilt here; only the members this mod
// calls. A step of a connection's configuration; the server goes on once the step of this type is finished.
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    record Type(String id) {
    }
}
