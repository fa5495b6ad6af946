/*
 * Checks the block atlas entries using the sprite source types that the mod's client entry
 * registers when the registration event is posted on the mod bus. Each source in the class path's
 * blocks.json is decoded with the codec of its registered type. It is then run with a resource
 * lookup that offers only portal_track paths and a loader that always builds the same three-pixel
 * image. The test expects exactly the gold sprite and its mip sprite, in that order, and checks
 * the recoloured pixels of the first one.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/** The block atlas entries, read with the sprite source type the client entry registers. */
class CreateGoldPortalTrackTest {
    @Test
    @SuppressWarnings("unchecked")
    void atlasEntriesMakeGoldPortalTrackSprites() throws Exception {
        Map<ResourceLocation, SpriteSourceType> types = new HashMap<>();
        // The types map starts empty and is filled only by listeners on the mod bus. An entry
        // whose type was not registered there finds no type in the map.
        TestGame.startMod().getEventBus().post(new RegisterSpriteSourceTypesEvent(types));

        Map<String, Object> atlas;
        // The atlas is read from the class path as UTF-8 JSON. Its "sources" array holds one
        // object per sprite source.
        try (InputStream in = getClass().getResourceAsStream("/assets/minecraft/atlases/blocks.json")) {
            atlas = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
        List<ResourceLocation> sprites = new ArrayList<>();
        List<SpriteContents> loaded = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) atlas.get("sources")) {
            // Each entry's "type" string is parsed as a resource location and must equal a key
            // that was registered above.
            SpriteSourceType type = types.get(ResourceLocation.parse((String) entry.get("type")));
            SpriteSource source = ((MapCodec<? extends SpriteSource>) type.codec()).decode(entry);
            // Create's texture: pure blue (turned gold), green (in the kept hue band) and grey, with their alpha.
            source.run(path -> path.getPath().startsWith("textures/block/portal_track") ? Optional.of(new Resource(InputStream::nullInputStream)) : Optional.empty(),
                (id, supplier) -> {
                    sprites.add(id);
                    // The loader ignores the resource it is given and always returns a 3 by 1
                    // image with the three pixels below.
                    loaded.add(supplier.apply((name, resource) -> {
                        NativeImage image = new NativeImage(3, 1, false);
                        image.setPixelRGBA(0, 0, 0x80FF0000);
                        image.setPixelRGBA(1, 0, 0xFF00FF00);
                        image.setPixelRGBA(2, 0, 0xFF808080);
                        return new SpriteContents(name, image);
                    }));
                });
        }

        // Both sprites are expected in this order, and no other source may emit a sprite.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("immersive_portals", "block/create_portal_track_gold"),
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "block/create_portal_track_gold_mip")), sprites);
        // Only the first sprite, the gold one, is inspected.
        NativeImage image = loaded.get(0).getOriginalImage();
        int gold = image.getPixelRGBA(0, 0);
        // The first pixel keeps its top byte 0x80. Its low byte becomes non-zero and the byte at
        // bits 16 to 23 drops to zero. The other two pixels must come through unchanged.
        assertEquals(0x80, gold >>> 24);
        assertNotEquals(0, gold & 0xFF);
        assertEquals(0, gold >> 16 & 0xFF);
        assertEquals(0xFF00FF00, image.getPixelRGBA(1, 0));
        assertEquals(0xFF808080, image.getPixelRGBA(2, 0));
    }
}
