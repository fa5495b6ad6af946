// Stand-in for Minecraft's Camera: the game is the host and is not rebuilt here; it holds where the view is, set up
// from the entity it follows.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;

    /** Places the camera at the entity's position interpolated between its last and current tick. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        // Ignores detached, rotation and eye height here; the game adds the entity's eye height,
        // turns to its view and backs off when detached.
        this.position = new Vec3(
            entity.xo + (entity.getX() - entity.xo) * partialTick,
            entity.yo + (entity.getY() - entity.yo) * partialTick,
            entity.zo + (entity.getZ() - entity.zo) * partialTick
        );
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reset() {
        this.level = null;
        this.entity = null;
        this.initialized = false;
    }

    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();
    private final org.joml.Vector3f forwards = new org.joml.Vector3f(0, 0, -1);

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Turns the camera to the yaw and pitch (degrees), as the game does. */
    protected void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0.0F);
        new org.joml.Vector3f(0, 0, -1).rotate(rotation, forwards);
    }

    public org.joml.Vector3f getLookVector() {
        return forwards;
    }

    public org.joml.Quaternionf rotation() {
        return rotation;
    }
}
