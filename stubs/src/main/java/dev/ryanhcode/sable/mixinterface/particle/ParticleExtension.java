// Stand-in for Sable's ParticleExtension: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.particle;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.phys.Vec3;

public interface ParticleExtension {
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(SubLevel subLevel, Vec3 plotPos);
}
