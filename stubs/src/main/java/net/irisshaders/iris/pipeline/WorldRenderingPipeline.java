// Stand-in for Iris's world rendering pipeline interface: the mod is not served by any registry here; only the members this mod calls.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
