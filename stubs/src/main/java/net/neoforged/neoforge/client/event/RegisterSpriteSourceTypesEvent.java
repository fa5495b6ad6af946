// Stand-in for NeoForge's RegisterSpriteSourceTypesEvent: the loader is the host and is not rebuilt here; a mod-bus
// event that adds sprite source types, by id, to the map the atlas loader reads them from.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterSpriteSourceTypesEvent extends Event {
    private final Map<ResourceLocation, SpriteSourceType> types;

    public RegisterSpriteSourceTypesEvent(Map<ResourceLocation, SpriteSourceType> types) {
        this.types = types;
    }

    public void register(ResourceLocation id, SpriteSourceType type) {
        if (types.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Duplicate sprite source type registration " + id);
        }
    }
}
