// Stand-in for Iris's main class (the shader pack loaded, if any, and the pipeline manager): the mod is not served by any registry here; only the members this mod calls.
package net.irisshaders.iris;

import java.util.Optional;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;

import org.jetbrains.annotations.Nullable;

public class Iris {
    /** The shader pack Iris loaded; none is loaded here. */
    private static @Nullable ShaderPack currentPack;
    private static @Nullable PipelineManager pipelineManager;

    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    public static PipelineManager getPipelineManager() {
        if (pipelineManager == null) {
            pipelineManager = new PipelineManager();
        }
        return pipelineManager;
    }
}
