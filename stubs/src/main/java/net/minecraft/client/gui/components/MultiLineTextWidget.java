// Stand-in for Minecraft's wrapped text widget; it keeps its layout settings, nothing is drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private int color = 0xFFFFFF;

    /**
     * Size is fixed at zero by one line here; Minecraft measures the wrapped text.
     */
    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, 0, font.lineHeight, message);
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    public MultiLineTextWidget setColor(int color) {
        this.color = color;
        return this;
    }
}
