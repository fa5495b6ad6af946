package velretix.imm_ptl.core.platform_specific;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The mod's common entry, on both sides: loads the config before anything reads it.
 */
@Mod("ip_aeronautics")
public class GarleToModEntry {
    public GarleToModEntry(IEventBus modBus, ModContainer modContainer) {
        IPConfig.load();
    }
}
