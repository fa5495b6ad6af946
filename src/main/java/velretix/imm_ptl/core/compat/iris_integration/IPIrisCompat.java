package velretix.imm_ptl.core.compat.iris_integration;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/**
 * Entry point for Iris integration. When the Iris mod is absent, every method here returns
 * immediately without touching {@link IPIrisCompatImpl}, which references
 * {@code net.irisshaders.iris.*} and would otherwise fail to link.
 */
public final class IPIrisCompat {

    /**
     * The mod lookup runs once and its result is cached. Any failure during the lookup counts as
     * Iris being absent.
     */
    private static boolean checked = false;
    private static boolean irisPresent = false;

    private IPIrisCompat() {
    }

    public static boolean isIrisPresent() {
        if (!checked) {
            checked = true;
            try {
                irisPresent = ModList.get().isLoaded("iris");
            }
            catch (Throwable t) {
                irisPresent = false;
            }
        }
        return irisPresent;
    }

    /**
     * Whether an Iris shader pack is currently in use.
     */
    public static boolean isShaderPackInUse() {
        if (!isIrisPresent()) {
            return false;
        }
        // Calls to the Impl class sit inside try blocks that catch Throwable, so link errors from
        // a mismatched Iris also fall back to the no-Iris result.
        try {
            return IPIrisCompatImpl.isShaderPackInUse();
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Wrap the buffer source used for rendering a block entity so Iris can attribute rendering state
     * to that block entity. Pair with {@link #endBlockEntity()}.
     */
    public static MultiBufferSource beginBlockEntity(MultiBufferSource original, BlockState state) {
        if (!isIrisPresent()) {
            return original;
        }
        try {
            return IPIrisCompatImpl.beginBlockEntity(original, state);
        }
        catch (Throwable t) {
            // On failure the unwrapped source is returned, so rendering goes on without Iris's
            // block-entity state.
            return original;
        }
    }

    /**
     * Reset Iris's current-block-entity state after the block entity has been rendered.
     */
    public static void endBlockEntity() {
        if (!isIrisPresent()) {
            return;
        }
        try {
            IPIrisCompatImpl.endBlockEntity();
        }
        catch (Throwable t) {
            // best effort only
        }
    }
}
