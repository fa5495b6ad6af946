// Stand-in for Minecraft's font: nothing is drawn here.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
