/*
 * Mixin accessor that exposes the observers list of Sable's SubLevelContainer, so callers can read
 * or change the registered sub-level observers directly.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SubLevelContainer.class, remap = false)
public interface IPSubLevelContainerAccessor {
    @Accessor("observers")
    List<SubLevelObserver> ip_getObservers();
}
