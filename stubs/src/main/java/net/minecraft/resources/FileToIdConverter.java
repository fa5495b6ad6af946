// Stand-in for Minecraft's FileToIdConverter: the game is the host and is not rebuilt here; only the members this mod
// calls. Maps an id to its file path under a folder, with an extension.
package net.minecraft.resources;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public ResourceLocation idToFile(ResourceLocation id) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), prefix + "/" + id.getPath() + extension);
    }
}
