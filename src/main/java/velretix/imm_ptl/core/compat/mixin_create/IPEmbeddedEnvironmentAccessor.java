/*
 * Mixin accessor for Flywheel's EmbeddedEnvironment that reads its engine and its parent
 * environment, which has the same type and can be read through this accessor in turn.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EmbeddedEnvironment.class, remap = false)
public interface IPEmbeddedEnvironmentAccessor {
    @Accessor("engine")
    EngineImpl ip_getEngine();

    @Accessor("parent")
    EmbeddedEnvironment ip_getParent();
}
