// Stand-in for Veil's VeilEventPlatform: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.platform;

public class VeilEventPlatform {
    public static final VeilEventPlatform INSTANCE = new VeilEventPlatform();

    /** In Veil: called when it (re)loads its shaders, before compiling them, to collect pre-processors; no reload
     * happens here, so the listener is not kept. */
    public void onVeilAddShaderProcessors(VeilAddShaderPreProcessorsEvent listener) {
    }

    @FunctionalInterface
    public interface VeilAddShaderPreProcessorsEvent {
        void onRegisterShaderPreProcessors(Object resourceProvider, Registry registry);

        interface Registry {
            void addPreprocessor(foundry.veil.api.client.render.shader.processor.ShaderPreProcessor processor);
        }
    }
}
