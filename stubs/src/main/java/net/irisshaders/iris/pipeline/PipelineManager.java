// Stand-in for Iris's pipeline manager (one world rendering pipeline per dimension; getPipelineNullable is a mixin target named by string): the mod is not served by any registry here; only the members this mod calls.
package net.irisshaders.iris.pipeline;

import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class PipelineManager {
    private final Map<NamespacedId, WorldRenderingPipeline> pipelinesPerDimension = new HashMap<>();
}
