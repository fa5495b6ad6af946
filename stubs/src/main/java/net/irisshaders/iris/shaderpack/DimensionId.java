// Stand-in for Iris's dimension ids of the vanilla dimensions: the mod is not served by any registry here; only the members this mod calls.
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class DimensionId {
    public static final NamespacedId NETHER = new NamespacedId("minecraft", "the_nether");
    public static final NamespacedId END = new NamespacedId("minecraft", "the_end");
}
