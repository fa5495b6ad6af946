// Stand-in for Minecraft's ClipContext: the game is the host and is not rebuilt here; only the members this mod calls.
// With Sable loaded (as here), Sable's mixin makes it a ClipContextExtension: a clip can skip the level's own blocks
// and leave ships out.
package net.minecraft.world.level;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ClipContext implements ClipContextExtension {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final @Nullable Entity entity;
    boolean ignoreMainLevel;
    Predicate<SubLevel> subLevelIgnoring = ship -> false;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.phys.shapes.CollisionContext collisionContext) {
        // The collision context is dropped here; the game keeps it for the outline and collider
        // shapes.
        this(from, to, block, fluid, (Entity) null);
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Block getBlock() {
        return block;
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public void sable$setIgnoreMainLevel(boolean ignore) {
        ignoreMainLevel = ignore;
    }

    @Override
    public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) {
        subLevelIgnoring = ignoring;
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
