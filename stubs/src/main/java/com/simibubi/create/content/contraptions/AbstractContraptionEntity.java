// Stand-in for Create's AbstractContraptionEntity: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    /** Set until the entity has a previous position to draw from. */
    protected boolean prevPosInvalid = true;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public boolean isPrevPosInvalid() {
        return prevPosInvalid;
    }

    /** Turns a point of the contraption (relative to its anchor block) into level space. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        return applyRotation(localVec.subtract(center), partialTicks).add(center).add(getAnchorVec());
    }

    protected abstract Vec3 applyRotation(Vec3 localPos, float partialTicks);

    /** The block corner the contraption's local space starts at. */
    public Vec3 getAnchorVec() {
        return position().subtract(0.5, 0, 0.5);
    }
}
