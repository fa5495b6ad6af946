// Stand-in for Mojang's GlStateManager (blaze3d): the game is the host and is not rebuilt here; nothing is drawn,
// the calls only keep the last value set.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int lastClearMask;

    // The state RenderSystem sets (held, not drawn with).
    public static boolean depthTest = true;
    public static boolean cull = true;
    public static boolean depthMask = true;
    public static boolean blend = false;
    public static Object[] blendFunc = new Object[0];
    public static boolean[] colorMask = {true, true, true, true};
    public static int[] viewport = new int[4];

    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE, ONE_MINUS_SRC_ALPHA
    }

    /** Clears the buffers named by the mask; here it only remembers the mask. */
    public static void _clear(int mask, boolean checkError) {
        lastClearMask = mask;
    }

    /** The mask of the last clear (stand-in's read-back of the value set). */
    public static int lastClearMask() {
        return lastClearMask;
    }
}
