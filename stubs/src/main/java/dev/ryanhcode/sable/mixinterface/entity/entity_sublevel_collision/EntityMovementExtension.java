// Stand-in for Sable's EntityMovementExtension: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    void sable$setTrackingSubLevel(SubLevel subLevel);
}
