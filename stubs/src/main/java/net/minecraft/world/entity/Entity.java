// Stand-in for Minecraft's Entity: the game is the host and is not rebuilt here; only the members this mod calls.
// Position, box, motion, riding, removal and saving are kept for real; no physics, AI, sound or network.
package net.minecraft.world.entity;

import net.minecraft.core.RegistryAccess;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** The client gives an entity the id the server sent for it. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        // The game gives the custom name or the type's description; this stub gives the type's
        // string.
        return Component.literal(type.toString());
    }

    // ---- position, box, motion, rotation ------------------------------------------

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos((int) Math.floor(getX()) >> 4, (int) Math.floor(getZ()) >> 4);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Puts the entity somewhere without a movement from the old place (the old position is set too). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /** Where the entity was at the start of the last tick (for walking animations). */
    public double xOld;
    public double yOld;
    public double zOld;

    private final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();

    public net.minecraft.network.syncher.SynchedEntityData getEntityData() {
        return entityData;
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public double distanceToSqr(Entity entity) {
        return position().distanceToSqr(entity.position());
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    public void setOldPosAndRot() {
        // Unlike the game's, this leaves xOld, yOld, zOld and the old rotation unchanged.
        xo = position.x;
        yo = position.y;
        zo = position.z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    /** The box of the entity type's size standing at the position. */
    protected AABB makeBoundingBox() {
        double halfWidth = type.getWidth() / 2.0;
        return new AABB(position.x - halfWidth, position.y, position.z - halfWidth,
            position.x + halfWidth, position.y + type.getHeight(), position.z + halfWidth);
    }

    private final java.util.Set<String> tags = new java.util.HashSet<>();

    public java.util.Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // No limit here; the game refuses a new tag once an entity has 1024.
        return tags.add(tag);
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** The eyes sit at 85% of the height, as for the game's default entity dimensions. */
    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0, getEyeHeight(), 0);
    }

    /** The position between the last tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
            zo + (position.z - zo) * partialTick);
    }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return net.minecraft.core.BlockPos.containing(position.x, position.y, position.z);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- ticking ------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    /**
     * Empty here; the game's baseTick handles fire, fluids, portals and falling.
     */
    public void baseTick() {
    }

    // ---- riding -------------------------------------------------------------------

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** Forcing skips the vehicle's own checks, of which the stand-in has none. */
    public boolean startRiding(Entity vehicle, boolean force) {
        return startRiding(vehicle);
    }

    public boolean startRiding(Entity vehicle) {
        // Riding the current vehicle again succeeds here; the game returns false for it.
        if (vehicle == this || vehicle.level != level || vehicle.getRootVehicle() == this) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void removeVehicle() {
        stopRiding();
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---- removal ------------------------------------------------------------------

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        if (reason.shouldDestroy()) {
            stopRiding();
            for (Entity passenger : getPassengers()) {
                passenger.stopRiding();
            }
        }
        level.removeEntityFromWorld(this);
    }

    protected void unsetRemoved() {
        removalReason = null;
    }

    /** NeoForge hook: called once the entity is in a level's entity list. */
    public void onAddedToLevel() {
    }

    /** NeoForge hook: called once the entity has left a level's entity list. */
    public void onRemovedFromLevel() {
    }

    // ---- saving -------------------------------------------------------------------

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The keys differ from the game's, which saves lists under Pos, Motion and Rotation.
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setOldPosAndRot();
        setDeltaMovement(new Vec3(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ")));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        readAdditionalSaveData(tag);
    }

    /** Takes over the saved state of another entity (used when an entity is copied into another level). */
    public void restoreFrom(Entity other) {
        load(other.saveWithoutId(new CompoundTag()));
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ", id " + id + ", " + (level == null ? "no level" : level.dimension().location()) + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    /** Set when the entity's motion changed on the server and must be sent to its client. */
    public boolean hurtMarked;
    private int portalCooldown;

    /** Whether the entity is a player in spectator mode; no other entity is. */
    public boolean isSpectator() {
        return false;
    }

    public void setPortalCooldown(int portalCooldown) {
        this.portalCooldown = portalCooldown;
    }

    /** The unit vector the entity looks along at the partial tick (its current rotation here). */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    /** Places a passenger of this entity: at the vehicle's position. */
    public void positionRider(Entity passenger, MoveFunction moveFunction) {
        // The game lifts the rider to the vehicle's attachment point; here it sits at the
        // vehicle's feet.
        moveFunction.accept(passenger, getX(), getY(), getZ());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
