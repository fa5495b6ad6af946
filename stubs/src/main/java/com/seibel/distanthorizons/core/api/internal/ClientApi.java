// Stand-in for Distant Horizons' client API (its LOD render passes are mixin targets named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.api.internal;

public class ClientApi {
}
