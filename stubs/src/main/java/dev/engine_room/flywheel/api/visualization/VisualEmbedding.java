// Stand-in for Flywheel's VisualEmbedding (a context whose instances move with a transform, e.g. a contraption's): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
    void delete();
}
