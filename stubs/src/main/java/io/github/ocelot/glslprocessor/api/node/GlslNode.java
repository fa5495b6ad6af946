// Stand-in for glsl-processor's GlslNode (used by Veil): the library is not served by any registry here; only the
// members this mod calls. A node is one statement or declaration, kept as its source text.
package io.github.ocelot.glslprocessor.api.node;

public class GlslNode {
    private final String source;

    public GlslNode(String source) {
        this.source = source;
    }

    public String getSourceString() {
        return source;
    }
}
