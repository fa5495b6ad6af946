// Stand-in for Iris's IrisApiConfig: the mod is not served by any registry here; holds whether shaders are enabled.
package net.irisshaders.iris.api.v0;

public class IrisApiConfig {
    private boolean shadersEnabled;

    public boolean areShadersEnabled() {
        return shadersEnabled;
    }

    public void setShadersEnabledAndApply(boolean enabled) {
        // Only stores the flag here; Iris also saves its config and reloads the shaders.
        shadersEnabled = enabled;
    }
}
