package velretix.imm_ptl.core.compat;

import java.util.function.Consumer;

import toni.sodiumdynamiclights.DynamicLightSource;

/**
 * Duck interface that exposes the dynamic light sources.
 */
public interface IPSodiumDynamicLightsExt {
    /**
     * Calls the callback once for each source currently held.
     */
    void ip_forEachSource(Consumer<DynamicLightSource> callback);
}
