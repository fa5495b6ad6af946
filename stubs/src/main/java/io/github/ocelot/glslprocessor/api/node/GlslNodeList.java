// Stand-in for glsl-processor's GlslNodeList (used by Veil): the library is not served by any registry here; only the
// members this mod calls.
package io.github.ocelot.glslprocessor.api.node;

import io.github.ocelot.glslprocessor.api.GlslInjectionPoint;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

import java.util.ArrayList;
import java.util.Collection;

public class GlslNodeList extends ArrayList<GlslNode> {
    /** Inserts the nodes at the injection point: before the main function, or at the end without one. */
    public void addAll(GlslInjectionPoint point, Collection<? extends GlslNode> nodes) {
        int at = size();
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof GlslFunctionNode function && function.getName().equals("main")) {
                at = i;
                break;
            }
        }
        addAll(at, nodes);
    }
}
