// Stand-in for Veil's VeilEventPlatform: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.platform;

public class VeilEventPlatform {
    public static final VeilEventPlatform INSTANCE = new VeilEventPlatform();

    private final java.util.List<VeilAddShaderPreProcessorsEvent> shaderProcessorListeners = new java.util.ArrayList<>();

    /** Called when Veil (re)loads its shaders, before compiling them, to collect pre-processors. */
    public void onVeilAddShaderProcessors(VeilAddShaderPreProcessorsEvent listener) {
        shaderProcessorListeners.add(listener);
    }

    /** Host side: what Veil does on a shader reload, asking every listener for its pre-processors. */
    public void addShaderProcessors(VeilAddShaderPreProcessorsEvent.Registry registry) {
        for (VeilAddShaderPreProcessorsEvent listener : shaderProcessorListeners) {
            listener.onRegisterShaderPreProcessors(null, registry);
        }
    }

    @FunctionalInterface
    public interface VeilAddShaderPreProcessorsEvent {
        void onRegisterShaderPreProcessors(Object resourceProvider, Registry registry);

        interface Registry {
            void addPreprocessor(foundry.veil.api.client.render.shader.processor.ShaderPreProcessor processor);
        }
    }
}
