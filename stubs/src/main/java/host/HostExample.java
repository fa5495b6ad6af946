// Stand-in for the NeoForge loader and the game around this mod: the host example of the README.
// It plays NeoForge's part and no more: reads the jar's mods.toml, constructs the jar's @Mod
// classes with the arguments their constructors ask for, posts the mod-bus lifecycle events, then
// drives the game as a player would. One line of output per step.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ModListScreen;

public class HostExample {
    private static final String MOD_ID = "ip_aeronautics";
    private static final Dist DIST = Dist.CLIENT;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args.length > 0 ? args[0] : "target/" + MOD_ID + "-1.0.0.jar");
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run");
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        step("game folder " + gameDir.toAbsolutePath());
        HostExample host = new HostExample();
        try (JarFile file = new JarFile(jar.toFile())) {
            host.readModsToml(file);
            host.constructMods(file);
        }
        host.postLifecycleEvents();
        host.editConfigFromModList(gameDir);
        step("done");
    }

    static void step(String line) {
        System.out.println("[host] " + line);
    }

    private void readModsToml(JarFile jar) throws IOException {
        JarEntry entry = jar.getJarEntry("META-INF/neoforge.mods.toml");
        try (InputStream in = jar.getInputStream(entry)) {
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                String modId = mod.get("modId");
                containers.put(modId, new ModContainer(modId, IEventBus.create()));
            }
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            ModList.of(new ArrayList<>(containers.values()));
            step("mods.toml declares " + containers.keySet() + " with mixin configs "
                + mixins.stream().map(m -> m.<String>get("config")).toList());
        }
    }

    private void constructMods(JarFile jar) throws Exception {
        List<Class<?>> entries = new ArrayList<>();
        for (JarEntry entry : jar.stream().toList()) {
            String name = entry.getName();
            if (!name.endsWith(".class") || name.contains("-")) {
                continue;
            }
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                HostExample.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(DIST)) {
                entries.add(type);
            }
        }
        // Entries for every side are constructed before the side-only ones, as NeoForge does.
        entries.sort(Comparator.comparing((Class<?> type) -> type.getAnnotation(Mod.class).dist().length == 1));
        for (Class<?> type : entries) {
            ModContainer container = containers.get(type.getAnnotation(Mod.class).value());
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(parameter -> {
                if (parameter == IEventBus.class) {
                    return container.getEventBus();
                } else if (parameter == ModContainer.class) {
                    return container;
                } else if (parameter == Dist.class) {
                    return DIST;
                }
                throw new IllegalStateException("@Mod constructor asks for " + parameter);
            }).toArray();
            constructor.newInstance(arguments);
            step("constructed @Mod " + type.getName() + " with " + Arrays.stream(constructor.getParameterTypes())
                .map(Class::getSimpleName).toList());
        }
    }

    private void postLifecycleEvents() {
        for (Event event : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent(), new FMLLoadCompleteEvent())) {
            containers.values().forEach(container -> container.getEventBus().post(event));
            step("posted " + event.getClass().getSimpleName() + " on the mod buses");
        }
    }

    /** Opens the config screen from the mod list's Config button, flips one option and closes it. */
    private void editConfigFromModList(Path gameDir) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        ModListScreen modList = new ModListScreen(null);
        minecraft.setScreen(modList);
        if (!modList.displayModConfig(containers.get(MOD_ID))) {
            throw new IllegalStateException(MOD_ID + " offers no config screen");
        }
        OptionsSubScreen screen = (OptionsSubScreen) minecraft.screen;
        OptionsList list = (OptionsList) screen.children().get(0);
        List<AbstractWidget> widgets = list.children().stream().flatMap(entry -> entry.children().stream()).toList();
        step("opened config screen \"" + screen.getTitle().getString() + "\" with " + widgets.size() + " rows");

        String caption = I18n.get("text.autoconfig.immersive_portals.option.reducedPortalRendering");
        AbstractWidget option = widgets.stream().filter(w -> w.getMessage().getString().startsWith(caption + ":"))
            .findFirst().orElseThrow();
        String before = option.getMessage().getString();
        option.onClick(option.getX() + 1, option.getY() + 1);
        step("clicked \"" + before + "\", now \"" + option.getMessage().getString() + "\"");

        screen.onClose();
        Path file = FMLPaths.CONFIGDIR.get().resolve("immersive_portals.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        step("closed the screen, back on " + minecraft.screen.getClass().getSimpleName() + "; "
            + gameDir.toAbsolutePath().relativize(file) + " has reducedPortalRendering = " + saved.get("reducedPortalRendering"));
    }
}
