// Stand-in for Mojang's GlStateManager (blaze3d): the game is the host and is not rebuilt here; nothing is drawn,
// the calls only keep the last value set.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int lastClearMask;

    /** Clears the buffers named by the mask; here it only remembers the mask. */
    public static void _clear(int mask, boolean checkError) {
        lastClearMask = mask;
    }

    /** The mask of the last clear (stand-in's read-back of the value set). */
    public static int lastClearMask() {
        return lastClearMask;
    }
}
