// Stand-in for Distant Horizons' client level wrapper (one per client level): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.wrappers.world;

import java.util.Map;
import java.util.WeakHashMap;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelWrapper_neoforge implements IClientLevelWrapper {
    private static final Map<ClientLevel, ClientLevelWrapper_neoforge> WRAPPERS = new WeakHashMap<>();

    private final ClientLevel level;

    private ClientLevelWrapper_neoforge(ClientLevel level) {
        this.level = level;
    }

    /** The wrapper of the level, made on first use; null for a null level. */
    public static synchronized IClientLevelWrapper getWrapper(ClientLevel level) {
        return level == null ? null : WRAPPERS.computeIfAbsent(level, ClientLevelWrapper_neoforge::new);
    }

    public ClientLevel getWrappedMcObject() {
        return level;
    }
}
