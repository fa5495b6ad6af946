// Stand-in for NeoForge's mod list screen: opens a mod's config screen through its IConfigScreenFactory, as the
// Config button does.
package net.neoforged.neoforge.client.gui;

import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ModListScreen extends Screen {
    /**
     * parentScreen is ignored; NeoForge's screen returns to it when closed.
     */
    public ModListScreen(Screen parentScreen) {
        super(Component.translatable("fml.menu.mods.title"));
    }

    /** The Config button for the selected mod; false when the mod offers no config screen. */
    public boolean displayModConfig(ModContainer selected) {
        Optional<IConfigScreenFactory> factory = selected.getCustomExtension(IConfigScreenFactory.class);
        factory.ifPresent(f -> minecraft.setScreen(f.createScreen(selected, this)));
        return factory.isPresent();
    }
}
