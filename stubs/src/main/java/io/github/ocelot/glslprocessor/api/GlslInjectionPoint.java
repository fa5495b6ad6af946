// Stand-in for glsl-processor's GlslInjectionPoint (used by Veil): the library is not served by any registry here;
// only the members this mod calls.
package io.github.ocelot.glslprocessor.api;

public enum GlslInjectionPoint {
    BEFORE_MAIN
}
