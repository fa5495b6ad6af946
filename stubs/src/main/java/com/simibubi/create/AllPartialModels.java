// Stand-in for Create's AllPartialModels: the mod is not served by any registry here; only the partial models this mod
// reaches.
package com.simibubi.create;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {
    public static final PartialModel SHAFT_HALF = block("shaft_half");

    /** Each pipe attachment piece, facing each side. */
    public static final Map<FluidTransportBehaviour.AttachmentTypes.ComponentPartials, Map<Direction, PartialModel>> PIPE_ATTACHMENTS =
        new EnumMap<>(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.class);

    static {
        for (FluidTransportBehaviour.AttachmentTypes.ComponentPartials type : FluidTransportBehaviour.AttachmentTypes.ComponentPartials.values()) {
            Map<Direction, PartialModel> map = new EnumMap<>(Direction.class);
            for (Direction d : Direction.values()) {
                String name = type.name().toLowerCase(Locale.ROOT);
                map.put(d, block("fluid_pipe/" + name + "/" + d.name().toLowerCase(Locale.ROOT)));
            }
            PIPE_ATTACHMENTS.put(type, map);
        }
    }

    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/" + path));
    }
}
