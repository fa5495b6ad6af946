// Stand-in for Create's SuperGlueEntity (a box of glued blocks): the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SuperGlueEntity extends Entity {
    public static final EntityType<SuperGlueEntity> TYPE =
        EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC).build("create:super_glue");

    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SuperGlueEntity(Level level, AABB box) {
        this(TYPE, level);
        setPos(box.getCenter().x, box.minY, box.getCenter().z);
        setBoundingBox(box);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
