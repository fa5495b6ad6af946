// Stand-in for Create Simulated's SimTags: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public class SimTags {
    public static class Misc {
        /** Entities lasers pass through. */
        public static final TagKey<EntityType<?>> LASER_BLACKLIST =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", "laser_blacklist"));
    }
}
