/*
 * Checks how IPConfig.load reads and writes config/immersive_portals.json in four cases: first
 * launch, unparsable JSON, an empty file and saved values. setUp points FMLPaths at a new
 * temporary game directory, so the file starts absent in each test. Defaults are taken from a
 * freshly constructed IPConfig.
 */
package velretix.imm_ptl.core.platform_specific;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPConfigFileTest {
    @TempDir
    Path gameDir;
    Path file;

    @BeforeEach
    void setUp() {
        // This must run before load so the config path resolves under this test's temporary
        // directory.
        FMLPaths.loadAbsolutePaths(gameDir);
        file = gameDir.resolve("config/immersive_portals.json");
    }

    @Test
    void firstLaunchWritesTheDefaults() throws IOException {
        IPConfig.load();
        assertTrue(Files.exists(file));
        var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(new IPConfig().maxPortalLayer, json.get("maxPortalLayer").getAsInt());
    }

    @Test
    void unreadableFileIsKeptAsBrokenAndDefaultsAreUsed() throws IOException {
        Files.createDirectories(file.getParent());
        // For truncated JSON, the text is expected to be copied unchanged to a .broken file, the
        // defaults are used, and the main file is rewritten without the truncated fragment.
        Files.writeString(file, "{ \"maxPortalLayer\": ");
        IPConfig.load();
        assertEquals("{ \"maxPortalLayer\": ", Files.readString(gameDir.resolve("config/immersive_portals.json.broken")));
        assertEquals(new IPConfig().maxPortalLayer, IPConfig.getConfig().maxPortalLayer);
        assertFalse(Files.readString(file).contains("\"maxPortalLayer\": \n"));
    }

    @Test
    void emptyFileGivesDefaults() throws IOException {
        Files.createDirectories(file.getParent());
        // An empty file counts as having no settings rather than as broken, so no .broken copy is
        // made.
        Files.writeString(file, "");
        IPConfig.load();
        assertEquals(new IPConfig().scaleLimit, IPConfig.getConfig().scaleLimit);
        assertFalse(Files.exists(gameDir.resolve("config/immersive_portals.json.broken")));
    }

    @Test
    void savedValuesAreReadBack() throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"maxPortalLayer\": 3, \"reducedPortalRendering\": true}");
        IPConfig.load();
        assertEquals(3, IPConfig.getConfig().maxPortalLayer);
        // load also pushes the value into the IPGlobal field, not only into the config object.
        assertTrue(velretix.imm_ptl.core.IPGlobal.reducedPortalRendering);
    }
}
