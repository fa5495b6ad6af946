// Stand-in for Create's ClientContraption (a contraption's client-side render view): the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package com.simibubi.create.content.contraptions.render;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientContraption {
    private final Contraption contraption;
    /** The block entities drawn with the contraption. */
    public final List<BlockEntity> renderedBlockEntityView = new ArrayList<>();

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
    }
}
