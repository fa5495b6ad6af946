// Stand-in for Minecraft's ChatFormatting: the game is the host and is not rebuilt here; only the
// members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA), GOLD(0xFFAA00);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
