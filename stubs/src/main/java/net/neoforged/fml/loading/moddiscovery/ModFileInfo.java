// Stand-in for FML's ModFileInfo (a mod jar found while loading): the loader is the host and is not rebuilt here; the
// mod it holds.
package net.neoforged.fml.loading.moddiscovery;

public record ModFileInfo(String modId) {
}
