// Stand-in for glsl-processor's GlslNode (used by Veil): the library is not served by any registry here; only the
// members this mod calls. A node is one statement or declaration (its source text is not kept).
package io.github.ocelot.glslprocessor.api.node;

public class GlslNode {
    public GlslNode(String source) {
    }
}
