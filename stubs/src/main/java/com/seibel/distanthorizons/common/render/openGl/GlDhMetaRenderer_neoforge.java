// Stand-in for Distant Horizons' meta renderer (the color and depth textures DH renders into): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.render.openGl;

public class GlDhMetaRenderer_neoforge {
    public static final GlDhMetaRenderer_neoforge INSTANCE = new GlDhMetaRenderer_neoforge();

    private int activeColorTextureId;
    private int activeDepthTextureId;

    public int getActiveColorTextureId() {
        return activeColorTextureId;
    }

    public void setActiveColorTextureId(int id) {
        activeColorTextureId = id;
    }

    public int getActiveDepthTextureId() {
        return activeDepthTextureId;
    }

    public void setActiveDepthTextureId(int id) {
        activeDepthTextureId = id;
    }
}
