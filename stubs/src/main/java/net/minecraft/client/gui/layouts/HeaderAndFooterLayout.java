// Stand-in for Minecraft's header/contents/footer layout: keeps what is added to its contents.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public class HeaderAndFooterLayout {
    private final List<Object> contents = new ArrayList<>();

    public HeaderAndFooterLayout(Screen screen) {
    }

    public <T> T addToContents(T child) {
        contents.add(child);
        return child;
    }

    public void visitWidgets(Consumer<Object> visitor) {
        contents.forEach(visitor);
    }
}
