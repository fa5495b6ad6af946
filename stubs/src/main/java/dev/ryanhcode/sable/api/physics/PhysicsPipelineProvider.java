// Stand-in for Sable's PhysicsPipelineProvider (a ServiceLoader service): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraft.server.level.ServerLevel;

public interface PhysicsPipelineProvider {
    PhysicsPipeline createPipeline(ServerLevel level);

    /** The provider with the highest priority is used; unannotated ones count as 1000. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface LoadPriority {
        int value();
    }
}
