// Stand-in for Minecraft's KeyMapping: the game is the host and is not rebuilt here; only the members this mod calls.
// A named key and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean isDown;

    public KeyMapping(String name) {
        this.name = name;
    }

    public void setDown(boolean down) {
        isDown = down;
    }
}
