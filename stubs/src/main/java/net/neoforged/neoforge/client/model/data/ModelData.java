// Stand-in for NeoForge's ModelData: the loader is the host and is not rebuilt here; the extra data a block's model is
// drawn with (none here).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
