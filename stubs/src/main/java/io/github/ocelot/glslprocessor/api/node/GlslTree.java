// Stand-in for glsl-processor's GlslTree (used by Veil): the library is not served by any registry here; only the
// members this mod calls. The top-level declarations and functions of a shader source.
package io.github.ocelot.glslprocessor.api.node;

import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

import java.util.Optional;
import java.util.stream.Stream;

public class GlslTree {
    private final GlslNodeList body = new GlslNodeList();

    public GlslNodeList getBody() {
        return body;
    }

    public Stream<GlslFunctionNode> functions() {
        return body.stream().filter(GlslFunctionNode.class::isInstance).map(GlslFunctionNode.class::cast);
    }

    public Optional<GlslNode> mainFunction() {
        return functions().filter(f -> f.getName().equals("main")).map(GlslNode.class::cast).findFirst();
    }
}
