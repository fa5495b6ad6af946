// Stand-in for NeoForge's ConnectionType: the loader is the host and is not rebuilt here; only the members this mod calls.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE
}
