/*
 * Mixin interface on Sable's SubLevelPhysicsSystem that lets callers set the current substep
 * counter, call the non-public updateAllPoses for a server container, and reach the collection of
 * queued wake-ups.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public interface IPSubLevelPhysicsSystemAccessor {

    /**
     * An accessor declared as a void method with one argument is generated as a setter, so this
     * writes currentSubstep rather than reading it.
     */
    @Accessor("currentSubstep")
    void ip_setCurrentSubstep(int substep);

    @Invoker("updateAllPoses")
    void ip_updateAllPoses(ServerSubLevelContainer container);

    @Accessor("queuedWakeUps")
    Collection<ArbitraryPhysicsObject> ip_getQueuedWakeUps();
}
