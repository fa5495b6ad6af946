// Stand-in for Minecraft's OverlayTexture: the game is the host and is not rebuilt here; only the members this mod
// calls. The packed overlay coordinates (u in the low half, v in the high half) of "no overlay".
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
