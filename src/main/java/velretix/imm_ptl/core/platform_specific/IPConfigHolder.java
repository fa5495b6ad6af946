/*
 * Holds the mod's config, which is stored as pretty-printed JSON in immersive_portals.json under
 * the game's config directory. load builds the holder, reads the file, and saves at once, so an
 * absent, empty or unreadable file is rewritten from the defaults. save first calls
 * onConfigChanged on the current config and then writes the file. setConfig only swaps the
 * in-memory object, so neither onConfigChanged nor the file write happens until save is called.
 */
package velretix.imm_ptl.core.platform_specific;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public class IPConfigHolder {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private final Path path;
    private IPConfig config;
    
    private IPConfigHolder(Path path) {
        this.path = path;
    }
    
    public static IPConfigHolder load() {
        IPConfigHolder holder = new IPConfigHolder(FMLPaths.CONFIGDIR.get().resolve("immersive_portals.json"));
        holder.config = holder.read();
        // Saving immediately recreates the file when it was absent or broken. A broken original
        // survives only as the .broken copy made in read.
        holder.save();
        return holder;
    }
    
    private IPConfig read() {
        if (!Files.exists(path)) {
            return new IPConfig();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            IPConfig config = GSON.fromJson(reader, IPConfig.class);
            // Gson returns null when the file is empty or holds only a JSON null, and that case
            // falls through to the defaults below.
            if (config != null) {
                return config;
            }
            LOGGER.warn("{} is empty, using the defaults", path);
        } catch (IOException | JsonParseException e) {
            // For example, immersive_portals.json is copied to immersive_portals.json.broken in
            // the same directory, replacing any earlier copy.
            Path broken = path.resolveSibling(path.getFileName() + ".broken");
            LOGGER.error("Failed to read {}, using the defaults; the file is kept as {}", path, broken, e);
            try {
                // If the copy fails, that is only logged, and the defaults are still returned.
                Files.copy(path, broken, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                LOGGER.error("Failed to keep a copy of {}", path, copyFailure);
            }
        }
        return new IPConfig();
    }
    
    public IPConfig getConfig() {
        return config;
    }
    
    public void setConfig(IPConfig config) {
        this.config = config;
    }
    
    public void save() {
        // onConfigChanged runs before the write, and it runs even when writing later fails.
        config.onConfigChanged();
        try {
            // createDirectories does nothing when the directory already exists, and creates it on
            // a first run when it does not.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory config keeps whatever value was
            // last set.
            LOGGER.error("Failed to save {}", path, e);
        }
    }
}
