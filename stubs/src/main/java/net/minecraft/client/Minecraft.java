// Stand-in for Minecraft's client: the game is the host and is not rebuilt here; it holds the
// options, the current level and screen, and the toasts; nothing is drawn.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    private final ToastComponent toasts = new ToastComponent();
    private final int guiWidth = 427;
    private final int guiHeight = 240;

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public ToastComponent getToasts() {
        return toasts;
    }
}
