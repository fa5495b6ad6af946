/*
 * Checks that a client sub-level container, once ticked and passed through the watchdog's tick,
 * can still be garbage collected, so the watchdog keeps no strong reference to it.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class IPShipRenderWatchdogTest {
    @Test
    void aDroppedLevelsContainerIsNotKeptAliveByTheSweep() throws InterruptedException {
        WeakReference<ClientSubLevelContainer> dropped = tickedContainer();
        // System.gc is only a request, so this tries up to 50 times, 10 ms apart (about half a
        // second), and stops early once the reference clears.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(dropped.get());
    }

    /** A client level's container after one tick, run as the container-tick mixin runs it; nothing else holds it. */
    private static WeakReference<ClientSubLevelContainer> tickedContainer() {
        ClientSubLevelContainer container = new ClientSubLevelContainer(
            new ClientLevel(Level.NETHER, 8, Minecraft.getInstance().levelRenderer));
        container.tick();
        IPShipRenderWatchdog.tick(container);
        // Only the weak reference leaves this method, so the container becomes unreachable unless
        // the watchdog holds it.
        return new WeakReference<>(container);
    }
}
