// Stand-in for Create's CarriageContraptionEntity (a train carriage): the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class CarriageContraptionEntity extends AbstractContraptionEntity {
    protected CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
