// Stand-in for Distant Horizons' render proxy (getNearClipPlaneDistanceInBlocks is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.render;

public class DhApiRenderProxy {
}
