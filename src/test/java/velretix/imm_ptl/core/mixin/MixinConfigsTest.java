/*
 * Checks the mixin setup against the built resources. neoforge.mods.toml names the mixin config
 * files, and listedMixins reads each file's package and its mixins, client and server arrays into
 * a count per fully qualified class name. The first test compares those counts with the compiled
 * classes that carry the Mixin annotation. The second test fills the mod list with the toml's mod
 * ids plus one outside id, runs the mod-list screen mixin's handler by reflection, and restores
 * the list that was loaded before.
 */
package velretix.imm_ptl.core.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

/** The mixin configs as neoforge.mods.toml names them, and what the listed mixins do. */
class MixinConfigsTest {
    static Config modsToml() throws IOException {
        // If the resource is absent, in is null and constructing the reader fails before any
        // parsing starts.
        try (InputStream in = MixinConfigsTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            return new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Every class listed, with how often, across the configs that mods.toml names. */
    static Map<String, Integer> listedMixins() throws IOException {
        Map<String, Integer> listed = new HashMap<>();
        for (Config entry : modsToml().<List<Config>>get("mixins")) {
            // Each [[mixins]] entry gives its config path relative to the classpath root, hence
            // the leading slash added here.
            try (InputStream in = MixinConfigsTest.class.getResourceAsStream("/" + entry.<String>get("config"))) {
                // A named config that is not on the classpath fails here with its path as the
                // message.
                assertNotNull(in, entry.<String>get("config"));
                JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Common, client-only and server-only names all count alike, and an absent array
                // adds nothing.
                for (String side : List.of("mixins", "client", "server")) {
                    JsonArray names = config.has(side) ? config.getAsJsonArray(side) : new JsonArray();
                    // merge counts repeats, so a class named in two arrays or two configs gets 2,
                    // which the first test rejects; for example, package a.b and name client.X
                    // give the key a.b.client.X.
                    names.forEach(name -> listed.merge(config.get("package").getAsString() + "." + name.getAsString(), 1, Integer::sum));
                }
            }
        }
        return listed;
    }

    @Test
    void everyCompiledMixinIsListedExactlyOnce() throws Exception {
        // The toml sits at root/META-INF/neoforge.mods.toml, so two getParent calls reach the
        // class output root that is walked; Path.of needs the resource to be a plain file, not an
        // entry inside a jar.
        Path classes = Path.of(MixinConfigsTest.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<String> compiled = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // A class counts as a mixin when its bytes contain the Mixin annotation's type
                // descriptor; ISO-8859-1 maps each byte to exactly one char, so the search sees
                // the raw bytes unchanged.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    String name = classes.relativize(file).toString();
                    // Strips the 6-character .class suffix and turns slashes into dots, so
                    // a/b/MixinX.class becomes a.b.MixinX.
                    compiled.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        // Guards against a walk that found nothing, which would let both checks below pass
        // vacuously.
        assertFalse(compiled.isEmpty());
        Map<String, Integer> listed = listedMixins();
        for (String mixin : compiled) {
            // A count of 0 means compiled but unlisted, and 2 or more means listed twice.
            assertEquals(1, listed.getOrDefault(mixin, 0), mixin);
        }
        // Once every compiled mixin is found exactly once, equal sizes leave no listed name
        // without a compiled class.
        assertEquals(compiled.size(), listed.size(), "listed but not compiled: " + listed.keySet());
    }

    @Test
    void modListHidesTheAliasIdsAndKeepsTheOthers() throws Exception {
        List<ModContainer> mods = new ArrayList<>();
        for (Config mod : modsToml().<List<Config>>get("mods")) {
            mods.add(new ModContainer(mod.get("modId"), IEventBus.create()));
        }
        // An id the toml does not declare, which the handler is expected to keep.
        mods.add(new ModContainer("create", IEventBus.create()));
        // ModList.of replaces global state, so the current list is saved and put back after the
        // handler runs, before the assertion.
        List<ModContainer> loaded = ModList.get().getSortedMods();
        ModList.of(mods);
        Class<?> mixin = Class.forName("velretix.imm_ptl.core.mixin.client.MixinModListScreen");
        // getDeclaredMethod with setAccessible reaches the handler even though it is not public;
        // it is called on an instance made with the no-argument constructor.
        Method handler = mixin.getDeclaredMethod("ip_hideAliasIds", List.class);
        handler.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ModContainer> shown = (List<ModContainer>) handler.invoke(mixin.getDeclaredConstructor().newInstance(),
            ModList.get().getSortedMods());
        ModList.of(loaded);
        // Of the toml's ids plus create, only create and ip_aeronautics remain, in that order.
        assertEquals(List.of("create", "ip_aeronautics"), shown.stream().map(ModContainer::getModId).toList());
    }
}
