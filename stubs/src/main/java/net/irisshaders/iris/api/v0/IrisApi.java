// Stand-in for Iris's IrisApi: the mod is not served by any registry here; only the members this mod calls, and the
// config through which a shader pack is switched on.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private final IrisApiConfig config = new IrisApiConfig();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return config.areShadersEnabled();
    }

    public IrisApiConfig getConfig() {
        return config;
    }
}
