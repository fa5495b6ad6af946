/*
 * Checks that IrisInterface.invoker reports whether Iris is present and whether shaders are on,
 * from the mod list and Iris's config. The mod list is swapped to include an iris container, and
 * IPIrisCompat's cached lookup is reset after every swap. In finally, shaders are switched off,
 * the original list is restored and the lookup is reset once more.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Stream;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;

class IrisInterfaceTest {
    /** IPIrisCompat looks the mod list up once; a test that changes the list makes it look again. */
    static void forgetIrisLookup() throws ReflectiveOperationException {
        Field checked = IPIrisCompat.class.getDeclaredField("checked");
        checked.setAccessible(true);
        // The field is static, hence the null receiver, and setBoolean requires checked to be a
        // primitive boolean.
        checked.setBoolean(null, false);
    }

    @Test
    void answersAsIPIrisCompatWithAndWithoutIris() throws Exception {
        ModContainer mod = TestGame.startMod();
        List<ModContainer> loaded = ModList.get().getSortedMods();
        // Shaders are turned on before Iris is in the mod list, so the false from isShaders below
        // shows the config is not read while Iris is absent.
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(true);
        try {
            forgetIrisLookup();
            assertFalse(IrisInterface.invoker.isIrisPresent());
            assertFalse(IrisInterface.invoker.isShaders(), "Iris is not asked when it is not loaded");

            ModList.of(Stream.concat(loaded.stream(), Stream.of(new ModContainer("iris", IEventBus.create()))).toList());
            forgetIrisLookup();
            assertTrue(IrisInterface.invoker.isIrisPresent());
            assertTrue(IrisInterface.invoker.isShaders());
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(false);
            // With the mod list unchanged, turning shaders off is reflected straight away, without
            // resetting the lookup.
            assertFalse(IrisInterface.invoker.isShaders());
        } finally {
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(false);
            ModList.of(loaded);
            forgetIrisLookup();
        }
    }
}
