// Stand-in for Minecraft's options list: rows of widgets built from option instances.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

public class OptionsList {
    private final Minecraft minecraft;
    private final int width;
    private final List<Entry> entries = new ArrayList<>();

    /**
     * The screen is ignored here, while Minecraft takes the list's height and top from the
     * screen's layout.
     */
    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        this.minecraft = minecraft;
        this.width = width;
    }

    protected int addEntry(Entry entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public void addBig(OptionInstance<?> option) {
        addEntry(Entry.big(List.of(option.createButton(minecraft.options, width / 2 - 155, 0, 310)), null));
    }

    public List<Entry> children() {
        return entries;
    }

    public void applyUnsavedChanges() {
        for (Entry entry : entries) {
            for (AbstractWidget widget : entry.children()) {
                if (widget instanceof OptionInstance.SliderButton slider) {
                    slider.applyUnsavedValue();
                }
            }
        }
    }

    public static class Entry {
        private final List<AbstractWidget> children;

        private Entry(List<AbstractWidget> children) {
            this.children = List.copyOf(children);
        }

        public static Entry big(List<AbstractWidget> widgets, Screen screen) {
            return new Entry(widgets);
        }

        public List<AbstractWidget> children() {
            return children;
        }
    }
}
