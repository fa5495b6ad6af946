/*
 * Tests the client entry by loading the game and mod classes afresh for each test, so listeners
 * and static switches set during one start never reach another. freshGame builds that loader;
 * startClient registers the mod containers with ModList and then constructs the entry on the first
 * container's bus; post fires events on a bus from that loader. Every call goes through reflection
 * because the classes live in the fresh loader, not in the one that loaded this test class.
 */
package velretix.imm_ptl.core.platform_specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The client entry started with other mods or switches than the other tests' start: the game and the mod are loaded
 * afresh for each, so the listeners and class-load switches of that start stay there.
 */
class GarleToClientEntryTest {
    /**
     * The parent is the platform loader rather than the application loader. Game and mod classes
     * on the class path are therefore defined again by this loader instead of being delegated to
     * copies already loaded, so each test starts with its own static state.
     */
    private static URLClassLoader freshGame() throws Exception {
        List<URL> classPath = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(path).toUri().toURL());
        }
        return new URLClassLoader(classPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
    }

    /** Constructs the client entry with these mods loaded, the first being this mod, and returns its mod bus. */
    private static Object startClient(ClassLoader game, String... mods) throws Exception {
        Class<?> busType = game.loadClass("net.neoforged.bus.api.IEventBus");
        Class<?> containerType = game.loadClass("net.neoforged.fml.ModContainer");
        List<Object> containers = new ArrayList<>();
        for (String mod : mods) {
            // Each container gets its own bus from IEventBus.create of this loader.
            containers.add(containerType.getConstructor(String.class, busType).newInstance(mod, busType.getMethod("create").invoke(null)));
        }
        // The mod list is in place before the entry is constructed, so the entry sees exactly
        // these mods while it starts; the test without "create" depends on that.
        game.loadClass("net.neoforged.fml.ModList").getMethod("of", List.class).invoke(null, containers);
        Object modBus = containerType.getMethod("getEventBus").invoke(containers.get(0));
        // The entry is built from this loader's copy of the class; the test's own
        // GarleToClientEntry class supplies only the name.
        game.loadClass(GarleToClientEntry.class.getName()).getConstructor(busType, containerType).newInstance(modBus, containers.get(0));
        return modBus;
    }

    private static void post(ClassLoader game, Object bus, Object event) throws Exception {
        // The bus and event types are resolved through the same loader, because getMethod does not
        // match a Class from another loader.
        game.loadClass("net.neoforged.bus.api.IEventBus").getMethod("post", game.loadClass("net.neoforged.bus.api.Event")).invoke(bus, event);
    }

    @Test
    void goldTrackSpriteTypeIsRegisteredWithoutCreate() throws Exception {
        try (URLClassLoader game = freshGame()) {
            Object modBus = startClient(game, "ip_aeronautics");
            Map<Object, Object> types = new HashMap<>();
            // The event fills the given map, and the test looks for the gold track id among its
            // keys when only this mod is loaded.
            post(game, modBus, game.loadClass("net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent").getConstructor(Map.class).newInstance(types));
            assertTrue(types.keySet().stream().anyMatch(id -> id.toString().equals("immersive_portals:create_gold_portal_track")), types.toString());
        }
    }

    @Test
    void tracesCountEachRenderedFrame() throws Exception {
        // The switches are set before the fresh loader loads any trace class, so a class that
        // reads them when it initialises sees true; finally clears them again for later tests.
        System.setProperty("ip_aeronautics.debug.riderTrace", "true");
        System.setProperty("ip_aeronautics.debug.trainTrace", "true");
        try (URLClassLoader game = freshGame()) {
            startClient(game, "ip_aeronautics", "create");
            // This is the game bus of the fresh loader, not the test's own NeoForge.EVENT_BUS.
            Object gameBus = game.loadClass("net.neoforged.neoforge.common.NeoForge").getField("EVENT_BUS").get(null);
            for (int i = 0; i < 2; i++) {
                post(game, gameBus, game.loadClass("net.neoforged.neoforge.client.event.RenderFrameEvent$Post").getConstructor(float.class).newInstance(0f));
            }
            for (String trace : List.of("IPCreateRiderTrace", "IPCreateCrossingTrace")) {
                // frame is a static field read reflectively. Two posted frames must leave 2L in
                // each trace class, compared as a boxed Long.
                Field frame = game.loadClass("velretix.imm_ptl.core.compat.create_integration." + trace).getDeclaredField("frame");
                frame.setAccessible(true);
                assertEquals(2L, frame.get(null), trace);
            }
        } finally {
            System.clearProperty("ip_aeronautics.debug.riderTrace");
            System.clearProperty("ip_aeronautics.debug.trainTrace");
        }
    }
}
