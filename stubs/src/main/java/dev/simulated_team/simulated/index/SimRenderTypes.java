// Stand-in for Create Simulated's SimRenderTypes: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.index;

import net.minecraft.client.renderer.RenderType;

public class SimRenderTypes {
    private static final RenderType LASER = new RenderType("simulated:laser") {
    };

    public static RenderType laser() {
        return LASER;
    }
}
