/*
 * Makes a recoloured copy of another texture as an atlas sprite. The codec reads the source
 * texture id and the target sprite id, and the type is registered under a fixed id. run hands the
 * atlas a loader that loads the texture and passes every pixel through toGold, which gives most
 * coloured pixels the gold hue while keeping their brightness and alpha.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.awt.Color;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

import org.slf4j.Logger;

/**
 * Sprite source that loads the texture {@code resource} and adds it as {@code sprite},
 * with its coloured pixels outside a hue band recoloured to gold.
 */
public record IPCreateGoldPortalTrackSource(ResourceLocation resource, ResourceLocation sprite)
    implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The BiFunction cast picks the record's two-argument constructor for apply.
     */
    public static final MapCodec<IPCreateGoldPortalTrackSource> CODEC =
        RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("resource").forGetter(IPCreateGoldPortalTrackSource::resource),
            ResourceLocation.CODEC.fieldOf("sprite").forGetter(IPCreateGoldPortalTrackSource::sprite)
        ).apply(i, (BiFunction<ResourceLocation, ResourceLocation, IPCreateGoldPortalTrackSource>) IPCreateGoldPortalTrackSource::new));

    //the hue recoloured pixels get
    private static final float GOLD_HUE = 0.12f;

    private static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    public static void onRegisterSpriteSourceTypes(RegisterSpriteSourceTypesEvent event) {
        event.register(
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "create_gold_portal_track"),
            TYPE
        );
    }

    @Override
    public void run(ResourceManager resourceManager, Output output) {
        Optional<Resource> textureResource = resourceManager.getResource(TEXTURE_ID_CONVERTER.idToFile(resource));
        if (textureResource.isEmpty()) {
            // A missing texture is expected when the mod owning its namespace is not loaded; only
            // a missing texture of a loaded mod is warned about.
            if (!ModList.get().isLoaded(resource.getNamespace())) {
                //the texture's mod is not installed
                return;
            }
            LOGGER.warn(
                "[IPCreatePortalTracks] no texture {} to recolour into {}",
                resource, sprite
            );
            return;
        }
        // Loading runs later, inside the atlas loader; a null from loadSprite is returned
        // unchanged.
        output.add(sprite, (SpriteResourceLoader loader) -> {
            SpriteContents contents = loader.loadSprite(sprite, textureResource.get());
            if (contents != null) {
                //only the colour changes, alpha is kept
                contents.getOriginalImage().applyToAllPixels(IPCreateGoldPortalTrackSource::toGold);
            }
            return contents;
        });
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    /**
     * Pixels are packed as ABGR, so red is the low byte and blue sits in bits 16 to 23.
     */
    private static int toGold(int abgr) {
        int r = abgr & 0xff;
        int g = (abgr >> 8) & 0xff;
        int b = (abgr >> 16) & 0xff;
        float[] hsv = Color.RGBtoHSB(r, g, b, null);
        // Near-grey pixels, with saturation at most 0.06, stay unchanged whatever their hue.
        if (hsv[1] <= 0.06f) {
            return abgr;
        }
        if (hsv[0] <= 0.6f && hsv[0] >= 0.015f) {
            //hues within this band keep their colour
            return abgr;
        }
        // Saturation rises by 15 percent, capped at 1: 0.5 becomes 0.575 and 0.9 becomes 1.0.
        int rgb = Color.HSBtoRGB(
            GOLD_HUE,
            Math.min(1f, hsv[1] * 1.15f),
            hsv[2]
        );
        // HSBtoRGB returns 0xFFRRGGBB, so red and blue are swapped back into ABGR positions and
        // the original alpha byte replaces the opaque one.
        return (abgr & 0xff000000) | ((rgb & 0xff) << 16) | (rgb & 0xff00) | ((rgb >> 16) & 0xff);
    }
}
