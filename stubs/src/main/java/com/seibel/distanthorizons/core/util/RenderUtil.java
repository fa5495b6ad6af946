// Stand-in for Distant Horizons' render helper (where LODs begin, past the vanilla chunks): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.util;

import net.minecraft.client.Minecraft;

public class RenderUtil {
    /** DH's near clip in blocks: LODs begin where the game's render distance ends. */
    public static float getNearClipPlaneInBlocks() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
    }
}
