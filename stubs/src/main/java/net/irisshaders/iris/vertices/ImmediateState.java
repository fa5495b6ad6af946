// Stand-in for Iris's ImmediateState: the mod is not served by any registry here; whether Iris is rendering the level.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean isRenderingLevel = false;
}
