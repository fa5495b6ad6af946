// Stand-in for glsl-processor's GlslFunctionNode (used by Veil): the library is not served by any registry here; only
// the members this mod calls. A function definition: its header and the statements of its body.
package io.github.ocelot.glslprocessor.api.node.function;

import io.github.ocelot.glslprocessor.api.node.GlslNode;
import io.github.ocelot.glslprocessor.api.node.GlslNodeList;

public class GlslFunctionNode extends GlslNode {
    private final String name;
    private final GlslNodeList body = new GlslNodeList();

    public GlslFunctionNode(String header, String name) {
        super(header);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GlslNodeList getBody() {
        return body;
    }
}
