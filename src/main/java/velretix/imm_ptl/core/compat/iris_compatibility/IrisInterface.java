package velretix.imm_ptl.core.compat.iris_compatibility;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;

/**
 * Iris questions for the portal renderer and other bridges; answers through {@link IPIrisCompat}, which is safe
 * without Iris.
 */
public final class IrisInterface {
    /**
     * The only Invoker, since its constructor is private.
     */
    public static final Invoker invoker = new Invoker();

    private IrisInterface() {
    }

    public static final class Invoker {
        private Invoker() {
        }

        /** Whether an Iris shader pack is in use. */
        public boolean isShaders() {
            // Both methods pass straight through to IPIrisCompat.
            return IPIrisCompat.isShaderPackInUse();
        }

        public boolean isIrisPresent() {
            return IPIrisCompat.isIrisPresent();
        }
    }
}
