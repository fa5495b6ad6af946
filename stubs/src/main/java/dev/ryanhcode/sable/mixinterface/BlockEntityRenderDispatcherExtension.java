// Stand-in for Sable's BlockEntityRenderDispatcherExtension: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface;

import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderDispatcherExtension {
    void sable$setCameraPosition(Vec3 position);
}
