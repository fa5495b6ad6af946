package velretix.imm_ptl.core.platform_specific;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "ip_aeronautics", dist = Dist.CLIENT)
public class GarleToClientEntry {
    public GarleToClientEntry(ModContainer modContainer) {
        // Registers the config screen, so the mod list's config button opens IPConfigScreen over
        // the parent.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) (container, parent) -> {
            return new IPConfigScreen(parent);
        });
    }
}
