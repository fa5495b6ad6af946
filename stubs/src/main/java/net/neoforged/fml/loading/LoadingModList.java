// Stand-in for FML's LoadingModList (the mods found before they are constructed): the loader is the host and is not
// rebuilt here; here it holds the same mods as ModList.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public @Nullable ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo(modId) : null;
    }
}
