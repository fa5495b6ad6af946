// Stand-in for Minecraft's ConnectionProtocol: the game is the host and is not rebuilt here; only the phases this mod's payloads use.
package net.minecraft.network;

public enum ConnectionProtocol {
    CONFIGURATION("configuration"),
    PLAY("play");

    private final String id;

    ConnectionProtocol(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
