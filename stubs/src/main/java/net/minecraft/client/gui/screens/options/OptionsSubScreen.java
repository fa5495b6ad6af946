// Stand-in for Minecraft's options sub-screen: builds its option list on init and returns to the
// previous screen on close.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    @Nullable
    protected OptionsList list;
    public final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /**
     * No title or footer is added here, unlike Minecraft, which also lays them out.
     */
    @Override
    protected void init() {
        addContents();
        layout.visitWidgets(this::addRenderableWidget);
    }

    protected void addContents() {
        list = layout.addToContents(new OptionsList(minecraft, width, this));
        addOptions();
    }

    protected abstract void addOptions();

    @Override
    public void onClose() {
        if (list != null) {
            list.applyUnsavedChanges();
        }
        minecraft.setScreen(lastScreen);
    }
}
