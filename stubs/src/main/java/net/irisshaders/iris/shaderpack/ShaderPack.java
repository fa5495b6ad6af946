// Stand-in for Iris's shader pack (the dimensions it has its own folders for): the mod is not served by any registry here; only the members this mod calls.
package net.irisshaders.iris.shaderpack;

import java.util.Map;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class ShaderPack {
    private final Map<NamespacedId, String> dimensionMap;

    public ShaderPack(Map<NamespacedId, String> dimensionMap) {
        this.dimensionMap = Map.copyOf(dimensionMap);
    }

    public Map<NamespacedId, String> getDimensionMap() {
        return dimensionMap;
    }
}
