// Stand-in for Distant Horizons' client level module (its clientTick is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.level;

public class ClientLevelModule {
    private final IDhClientLevel clientLevel;

    public ClientLevelModule(IDhClientLevel clientLevel) {
        this.clientLevel = clientLevel;
    }
}
