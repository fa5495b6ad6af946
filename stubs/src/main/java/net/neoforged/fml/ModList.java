// Stand-in for FML's list of loaded mods: filled by whoever plays the loader (the host example,
// or a test), read by the mod.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    /** Loader side: installs the mods that are loaded. */
    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    public List<ModContainer> getSortedMods() {
        List<ModContainer> sorted = new ArrayList<>(mods);
        // Sorted by id. FML orders mods by their dependencies.
        sorted.sort(Comparator.comparing(ModContainer::getModId));
        return sorted;
    }
}
