/*
 * Drives the mod's config screen as a user would. setUp starts the mod, loads the config from a
 * temporary directory, reloads translations and opens the screen through the IConfigScreenFactory
 * that the mod container registered, above a plain parent screen. Widgets are found by their
 * translated caption inside the screen's first child, an OptionsList. The tests cover saving on
 * close, writing nothing when no value changed, and that every option row has a translated
 * caption.
 */
package velretix.imm_ptl.core.platform_specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;

class IPConfigScreenTest {
    @TempDir
    Path gameDir;
    Path file;
    Minecraft minecraft = Minecraft.getInstance();
    Screen parent = new Screen(null) { };
    Screen screen;

    @BeforeEach
    void openThroughTheRegisteredFactory() {
        ModContainer container = TestGame.startMod();
        FMLPaths.loadAbsolutePaths(gameDir);
        file = gameDir.resolve("config/immersive_portals.json");
        IPConfig.load();
        // Translations load before the screen is built, so rows carry translated captions; row()
        // matches on those captions.
        I18n.reload();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The parent becomes the current screen first, so closing the config screen can return to
        // it.
        minecraft.setScreen(parent);
        screen = factory.createScreen(container, parent);
        minecraft.setScreen(screen);
    }

    List<AbstractWidget> widgets() {
        // This assumes the OptionsList is the screen's first child; the children of each entry are
        // flattened into one list of widgets.
        return ((OptionsList) screen.children().get(0)).children().stream()
            .flatMap(entry -> entry.children().stream()).toList();
    }

    AbstractWidget row(String field) {
        String caption = I18n.get("text.autoconfig.immersive_portals.option." + field);
        // \Q…\E makes the caption match literally. The optional "*" allows for marked options,
        // followed by ":" and the value. For example, the caption "Max Portal Layer" matches both
        // "Max Portal Layer: 10" and "Max Portal Layer*: 10".
        return widgets().stream().filter(w -> w.getMessage().getString().matches("\\Q" + caption + "\\E\\*?:.*"))
            .findFirst().orElseThrow();
    }

    @Test
    void changedValuesAreSavedOnCloseAndReachTheirReaders() throws IOException {
        assertFalse(IPGlobal.reducedPortalRendering);
        row("reducedPortalRendering").onClick(0, 0);
        AbstractWidget slider = row("maxPortalLayer");
        // A slider value still held by the widget is committed on close.
        slider.onClick(slider.getX() + slider.getWidth(), 0);
        screen.onClose();
        assertSame(parent, minecraft.screen);
        assertTrue(IPGlobal.reducedPortalRendering);
        assertEquals(10, IPConfig.getConfig().maxPortalLayer);
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"reducedPortalRendering\": true"), saved);
        assertTrue(saved.contains("\"maxPortalLayer\": 10"), saved);
        // No toast is queued, so saving on close raised nothing for the user to see.
        assertTrue(minecraft.getToasts().queued().isEmpty());
    }

    @Test
    void untouchedOrRevertedScreenWritesNothing() throws IOException {
        // The file written by load in setUp is deleted, so any write on close would show up.
        Files.delete(file);
        AbstractWidget toggle = row("pureMirror");
        toggle.onClick(0, 0);
        // The second click cycles the toggle back to its starting value, and the screen must treat
        // it as unchanged.
        toggle.onClick(0, 0);
        screen.onClose();
        assertFalse(Files.exists(file));
    }

    @Test
    void rowsShowEveryOptionWithTranslatedCaptions() {
        List<AbstractWidget> options = widgets().stream()
            .filter(w -> w instanceof OptionInstance.CycleButton || w instanceof OptionInstance.SliderButton).toList();
        // There are 28 cycle and slider rows; adding or removing an option changes this count.
        assertEquals(28, options.size());
        options.forEach(w -> assertFalse(w.getMessage().getString().contains("text.autoconfig"), w.getMessage().getString()));
        assertTrue(row("enableDatapackPortalGen").getMessage().getString().contains("*"));
    }
}
