// Stand-in for Minecraft's client translations: answers from every en_us.json lang file that the
// class path holds under assets/<namespace>/lang/ for the game and the loaded mods, as the game's
// language manager would; an unknown key reads as itself.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

public class I18n {
    private static Map<String, String> language;

    public static String get(String key, Object... args) {
        String format = translations().getOrDefault(key, key);
        return args.length == 0 ? format : String.format(format, args);
    }

    public static boolean exists(String key) {
        return translations().containsKey(key);
    }

    /** The language manager's reload: reads the lang files of the loaded mods again. */
    public static synchronized void reload() {
        Map<String, String> loaded = new HashMap<>();
        Gson gson = new Gson();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        ModList.get().getSortedMods().forEach(mod -> namespaces.add(mod.getModId()));
        for (String namespace : namespaces) {
            try {
                // Only en_us here; the game loads the chosen language over it.
                Enumeration<URL> files = I18n.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        loaded.putAll(gson.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            } catch (IOException e) {
                // Read errors fail the reload here; the game logs and skips them.
                throw new UncheckedIOException(e);
            }
        }
        language = loaded;
    }

    private static synchronized Map<String, String> translations() {
        if (language == null) {
            reload();
        }
        return language;
    }
}
