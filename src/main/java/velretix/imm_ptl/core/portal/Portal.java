package velretix.imm_ptl.core.portal;

import de.dravetra.imm_ptl.events.ClientPortalSpawnEvent;
import de.dravetra.imm_ptl.events.ClientPortalTickEvent;
import de.dravetra.imm_ptl.events.PortalDisposeEvent;
import de.dravetra.imm_ptl.events.ServerPortalTickEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;
import velretix.imm_ptl.core.network.ImmPtlNetworking;
import velretix.imm_ptl.core.portal.animation.PortalAnimation;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.shape.PortalShape;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.my_util.DQuaternion;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * A portal: a rectangle in this level (origin, unit axes W and H, width, height; its front is the side the normal
 * W x H points to) that shows, and lets entities through to, the destination in another or the same level. A point
 * is carried over by {@link #transformPoint}: its offset from the origin is rotated, scaled and added to the
 * destination.
 * <p>
 * On a server level its tick posts {@link ServerPortalTickEvent} and teleports the entities that crossed it from the
 * front; on a client level it posts {@link ClientPortalTickEvent}. {@link PortalDisposeEvent} is posted once when the
 * portal is removed.
 */
public class Portal extends Entity implements IEntityWithComplexSpawn {
    public static final EntityType<Portal> ENTITY_TYPE = createPortalEntityType(Portal::new);
    
    /** How thick the portal's bounding box is along the normal. */
    private static final double BOX_THICKNESS = 0.02;
    
    private Vec3 axisW = new Vec3(1, 0, 0);
    private Vec3 axisH = new Vec3(0, 1, 0);
    private double width = 1;
    private double height = 1;
    /**
     * Zero by default; the bounding box still uses at least BOX_THICKNESS along the normal.
     */
    private double thickness = 0;
    @Nullable
    private ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.ZERO;
    /**
     * Null stands for the identity. setSides stores null for a rotation close to the identity, and
     * nothing is saved for it.
     */
    @Nullable
    private DQuaternion rotation;
    /**
     * The ratio of the other side's size to this side's. setSides derives it from the widths.
     */
    private double scaleTransformation = 1;
    private boolean teleportable = true;
    private boolean visible = true;
    private boolean isGlobalPortal = false;
    private PortalShape portalShape = RectangularPortalShape.INSTANCE;
    
    public final PortalAnimation animation = new PortalAnimation();
    final PortalExtension extension = new PortalExtension(this);
    
    /**
     * Set by reloadAndSyncToClientNextTick and cleared on the next server tick.
     */
    private boolean reloadAndSyncNextTick = false;
    /**
     * Ensures PortalDisposeEvent is posted only once, even if setRemoved is called again.
     */
    private boolean disposed = false;
    
    public Portal(EntityType<?> entityType, Level level) {
        super(entityType, level);
        // The Entity constructor builds a box before this class's fields are set, so the box is
        // rebuilt here from the real geometry.
        updateCache();
    }
    
    public static <T extends Portal> EntityType<T> createPortalEntityType(EntityType.EntityFactory<T> constructor) {
        // The 1x1 size is only the entity type's default; the portal's box always comes from
        // makeBoundingBox.
        return EntityType.Builder.of(constructor, MobCategory.MISC).sized(1, 1).build(null);
    }
    
    // ---- geometry ---------------------------------------------------------------------
    
    public Vec3 getOriginPos() {
        return position();
    }
    
    public void setOriginPos(Vec3 origin) {
        setPos(origin);
    }
    
    /** Sets the unit axes (normalized here) and the size. */
    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        // The axes are normalized but not made perpendicular; getNormal normalizes their cross
        // product on its own.
        this.axisW = axisW.normalize();
        this.axisH = axisH.normalize();
        this.width = width;
        this.height = height;
        updateCache();
    }
    
    public Vec3 getAxisW() {
        return axisW;
    }
    
    public Vec3 getAxisH() {
        return axisH;
    }
    
    public double getWidth() {
        return width;
    }
    
    public double getHeight() {
        return height;
    }
    
    /** The unit normal, W x H: it points to the front, the side entities enter from. */
    public Vec3 getNormal() {
        // With the default axes W = (1,0,0) and H = (0,1,0), the normal is (0,0,1), so a default
        // portal's front faces +Z.
        return axisW.cross(axisH).normalize();
    }
    
    public @Nullable ResourceKey<Level> getDestDim() {
        return dimensionTo;
    }
    
    public Vec3 getDestPos() {
        return destination;
    }
    
    public void setDestination(ResourceKey<Level> dimension, Vec3 destination) {
        this.dimensionTo = dimension;
        this.destination = destination;
    }
    
    /**
     * The level the portal leads to, from the server of a server level. On a client level this is null: the client's
     * other levels are held by the client world loader.
     */
    public @Nullable Level getDestWorld() {
        MinecraftServer server = level().getServer();
        // Null on a client level, with no destination dimension, or when the server has no level
        // for that key.
        return server == null || getDestDim() == null ? null : server.getLevel(getDestDim());
    }
    
    public DQuaternion getRotationD() {
        return rotation == null ? DQuaternion.identity : rotation;
    }
    
    /** Null or the identity: no rotation. */
    public void setRotation(@Nullable DQuaternion rotation) {
        // Stored normalized so that rotating never scales a vector.
        this.rotation = rotation == null ? null : rotation.normalize();
    }
    
    public double getScale() {
        return scaleTransformation;
    }
    
    public void setScale(double scale) {
        this.scaleTransformation = scale;
    }
    
    public boolean isTeleportable() {
        return teleportable;
    }
    
    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    /** Whether the portal is held by the level's {@link velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage}. */
    public boolean getIsGlobal() {
        return isGlobalPortal;
    }
    
    public void setGlobal(boolean global) {
        this.isGlobalPortal = global;
    }
    
    public PortalShape getPortalShape() {
        return portalShape;
    }
    
    /** A rough radius of the area seen through the portal at the destination. */
    public double getDestAreaRadiusEstimation() {
        // E.g. width 4, height 2 and scale 3 give 12.
        return Math.max(width, height) * scaleTransformation;
    }
    
    // ---- transformation ---------------------------------------------------------------
    
    /** A vector from this side to the other: rotated, without the scale. */
    public Vec3 transformLocalVecNonScale(Vec3 localVec) {
        return getRotationD().rotate(localVec);
    }
    
    /** The inverse of {@link #transformLocalVecNonScale}. */
    public Vec3 inverseTransformLocalVecNonScale(Vec3 localVec) {
        return getRotationD().getConjugated().rotate(localVec);
    }
    
    /** A vector from this side to the other: rotated and scaled. */
    public Vec3 transformLocalVec(Vec3 localVec) {
        return transformLocalVecNonScale(localVec).scale(scaleTransformation);
    }
    
    /** A point on this side to where it appears on the other side. */
    public Vec3 transformPoint(Vec3 pos) {
        // E.g. origin (0,64,0), destination (100,64,0), no rotation and scale 2: the point
        // (1,65,0) has offset (1,1,0), which becomes (2,2,0) and lands at (102,66,0).
        return transformLocalVec(pos.subtract(getOriginPos())).add(getDestPos());
    }
    
    /** A point on the other side back to this side. */
    public Vec3 inverseTransformPoint(Vec3 pos) {
        // Undoes the rotation, then divides by the scale. A scale of 0 gives infinite or NaN
        // components.
        return inverseTransformLocalVecNonScale(pos.subtract(getDestPos())).scale(1 / scaleTransformation).add(getOriginPos());
    }
    
    // ---- distances and hits -----------------------------------------------------------
    
    /** Signed: positive in front of the portal (the side the normal points to). */
    public double getDistanceToPlane(Vec3 pos) {
        // E.g. origin (0,0,0) and normal (0,0,1): (5,5,2) gives 2 and (5,5,-2) gives -2.
        return pos.subtract(getOriginPos()).dot(getNormal());
    }
    
    /** The distance to the closest point of the portal's rectangle. */
    public double getDistanceToNearestPointInPortal(Vec3 pos) {
        Vec3 offset = pos.subtract(getOriginPos());
        // Each in-plane coordinate is clamped to the half-extents, and the offset along the normal
        // is dropped. E.g. width 2 and offset·W = 3 clamp to 1.
        double w = Math.max(-width / 2, Math.min(width / 2, offset.dot(axisW)));
        double h = Math.max(-height / 2, Math.min(height / 2, offset.dot(axisH)));
        Vec3 nearest = getOriginPos().add(axisW.scale(w)).add(axisH.scale(h));
        return nearest.distanceTo(pos);
    }
    
    /** Whether the point, taken onto the plane, is inside the portal's shape. */
    public boolean isPointInPortalProjection(Vec3 pos) {
        return portalShape.isPointInPortalProjection(getThisSideState(), pos);
    }
    
    /**
     * Where the segment goes through the portal from its front to its back, or null. A segment that starts behind
     * the portal or on its plane does not go through it.
     */
    public @Nullable RayTraceResult rayTrace(Vec3 from, Vec3 to) {
        double d1 = getDistanceToPlane(from);
        double d2 = getDistanceToPlane(to);
        // Only a front-to-back crossing counts. Because d1 > 0 and d2 <= 0, d1 - d2 is never zero,
        // and t below lies in (0,1].
        if (!(d1 > 0 && d2 <= 0)) {
            return null;
        }
        // The fraction of the segment at which it meets the plane: d1 = 0.3 and d2 = -0.1 give t =
        // 0.75.
        double t = d1 / (d1 - d2);
        Vec3 hit = from.add(to.subtract(from).scale(t));
        if (!isPointInPortalProjection(hit)) {
            return null;
        }
        return new RayTraceResult(from.distanceTo(hit), hit);
    }
    
    /**
     * Whether the portal may teleport the entity: it must be teleportable, and the entity must be no portal and not
     * marked {@link IPPortalTeleportExempt}.
     */
    public boolean canTeleportEntity(Entity entity) {
        // A portal never teleports another portal, a mirror included.
        return teleportable && !(entity instanceof Portal) && !(entity instanceof IPPortalTeleportExempt);
    }
    
    // ---- this side / other side -------------------------------------------------------
    
    private DQuaternion getThisSideOrientation() {
        return DQuaternion.fromAxes(axisW, axisH, getNormal());
    }
    
    public UnilateralPortalState getThisSideState() {
        // The orientation is built from W, H and the normal, so it changes whenever the axes
        // change.
        return new UnilateralPortalState(
            level().dimension(), getOriginPos(), getThisSideOrientation(), width, height, thickness
        );
    }
    
    /** The portal as seen at the destination: this side carried over by the transformation. */
    public UnilateralPortalState getOtherSideState() {
        return new UnilateralPortalState(
            getDestDim(), getDestPos(), getRotationD().hamiltonProduct(getThisSideOrientation()),
            width * scaleTransformation, height * scaleTransformation, thickness * scaleTransformation
        );
    }
    
    /** Moves this side; the other side stays where it is, so the rotation and the scale change to match. */
    public void setThisSideState(UnilateralPortalState thisSide) {
        // The other side must be read before this side moves, since it is derived from this side's
        // axes and size; afterwards setSides recomputes the rotation and scale to keep it fixed.
        UnilateralPortalState otherSide = getOtherSideState();
        setOriginPos(thisSide.position());
        applyOrientation(thisSide);
        setSides(thisSide, otherSide);
    }
    
    /** Moves the other side; this side stays where it is. */
    public void setOtherSideState(UnilateralPortalState otherSide) {
        // This side keeps its state; only the destination, rotation and scale are recomputed.
        setSides(getThisSideState(), otherSide);
    }
    
    private void applyOrientation(UnilateralPortalState state) {
        this.axisW = state.getAxisW();
        this.axisH = state.getAxisH();
        this.width = state.width();
        this.height = state.height();
        this.thickness = state.thickness();
        updateCache();
    }
    
    private void setSides(UnilateralPortalState thisSide, UnilateralPortalState otherSide) {
        this.dimensionTo = otherSide.dimension();
        this.destination = otherSide.position();
        // Chosen so that rotation × thisSide = otherSide, which matches getOtherSideState.
        DQuaternion r = otherSide.orientation().hamiltonProduct(thisSide.orientation().getConjugated()).normalize();
        this.rotation = r.isCloseTo(DQuaternion.identity, 1e-12) ? null : r;
        // The scale comes from the widths alone, and a zero width gives 1. E.g. widths 2 and 6
        // give 3.
        this.scaleTransformation = thisSide.width() == 0 ? 1 : otherSide.width() / thisSide.width();
    }
    
    // ---- animation --------------------------------------------------------------------
    
    /** The portal of this portal's cluster that drives the cluster's animation, or null when none does. */
    public @Nullable Portal getAnimationHolder() {
        // An array, so the lambda can set the result. The first cluster portal with this-side
        // animations wins, in the order forClusterPortals visits them.
        Portal[] holder = new Portal[1];
        PortalExtension.forClusterPortals(this, p -> {
            if (holder[0] == null && !p.animation.thisSideAnimations.isEmpty()) {
                holder[0] = p;
            }
        });
        return holder[0];
    }
    
    // ---- lifecycle --------------------------------------------------------------------
    
    /** Recomputes what depends on the geometry (the bounding box). */
    public void reloadPortal() {
        updateCache();
    }
    
    /** Does {@link #reloadPortal} on the next server tick. */
    public void reloadAndSyncToClientNextTick() {
        reloadAndSyncNextTick = true;
    }
    
    private void updateCache() {
        setBoundingBox(makeBoundingBox());
    }
    
    @Override
    protected AABB makeBoundingBox() {
        if (axisW == null) {
            // while the Entity constructor runs, before the portal's fields are set
            return new AABB(getOriginPos(), getOriginPos());
        }
        Vec3 o = getOriginPos();
        Vec3 w = axisW.scale(width / 2);
        Vec3 h = axisH.scale(height / 2);
        // A zero thickness still gives a box 0.02 deep, ±0.01 along the normal.
        Vec3 n = getNormal().scale(Math.max(thickness, BOX_THICKNESS) / 2);
        // The box is the union of the rectangle's four corners and the two normal offsets. E.g.
        // origin 0, the default axes and a 2x2 size give x and y in [-1,1] and z in [-0.01,0.01].
        return new AABB(o.add(w).add(h), o.subtract(w).subtract(h)).minmax(new AABB(o.add(w).subtract(h), o.subtract(w).add(h)))
            .minmax(new AABB(o.add(n), o.subtract(n)));
    }
    
    @Override
    public void tick() {
        super.tick();
        // On a client only the tick event is posted; the reload, the animation and teleporting are
        // server-only.
        if (level().isClientSide()) {
            NeoForge.EVENT_BUS.post(new ClientPortalTickEvent(this));
            return;
        }
        if (reloadAndSyncNextTick) {
            // Cleared before the reload, so one request causes one reload and sync.
            reloadAndSyncNextTick = false;
            reloadPortal();
            ImmPtlNetworking.sendPortalSync(this);
        }
        animation.tick(this);
        NeoForge.EVENT_BUS.post(new ServerPortalTickEvent(this));
        // Teleporting comes last and skips a portal that was removed earlier in this tick, e.g. by
        // the animation or a tick listener.
        if (!isRemoved() && teleportable && level() instanceof ServerLevel serverLevel) {
            ServerTeleportationManager.of(serverLevel.getServer()).teleportEntitiesCrossing(this);
        }
    }
    
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) {
            NeoForge.EVENT_BUS.post(new ClientPortalSpawnEvent(this));
        }
    }
    
    /** Posts {@link PortalDisposeEvent} the first time the portal is removed, for any reason. */
    @Override
    public void setRemoved(RemovalReason reason) {
        // The event is posted after the removal is recorded, so listeners already see the portal
        // as removed.
        super.setRemoved(reason);
        if (!disposed) {
            disposed = true;
            NeoForge.EVENT_BUS.post(new PortalDisposeEvent(this));
        }
    }
    
    // ---- saving -----------------------------------------------------------------------
    
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // CompoundTag.getDouble returns 0 for a missing key, so absent axes, sizes or a missing
        // destination read as zero.
        axisW = readVec(tag, "axisW");
        axisH = readVec(tag, "axisH");
        width = tag.getDouble("width");
        height = tag.getDouble("height");
        thickness = tag.getDouble("thickness");
        // No key means no destination dimension, matching addAdditionalSaveData, which writes the
        // key only when one is set.
        dimensionTo = tag.contains("dimensionTo")
            ? ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimensionTo"))) : null;
        destination = readVec(tag, "destination");
        // Whether a rotation was saved is judged by the "rotationW" key that writeQuaternion
        // writes; without it the rotation is null, meaning the identity.
        rotation = tag.contains("rotationW") ? readQuaternion(tag, "rotation") : null;
        // Values a tag leaves out keep their defaults, so a portal can be summoned with its geometry alone.
        scaleTransformation = tag.contains("scale") ? tag.getDouble("scale") : scaleTransformation;
        teleportable = tag.contains("teleportable") ? tag.getBoolean("teleportable") : teleportable;
        visible = tag.contains("isVisible") ? tag.getBoolean("isVisible") : visible;
        if (tag.contains("animation")) {
            animation.readFromTag(tag.getCompound("animation"));
        }
        // The box is rebuilt only after all the geometry has been read.
        updateCache();
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        writeVec(tag, "axisW", axisW);
        writeVec(tag, "axisH", axisH);
        tag.putDouble("width", width);
        tag.putDouble("height", height);
        tag.putDouble("thickness", thickness);
        if (dimensionTo != null) {
            tag.putString("dimensionTo", dimensionTo.location().toString());
        }
        writeVec(tag, "destination", destination);
        // A null rotation is saved by leaving its keys out.
        if (rotation != null) {
            writeQuaternion(tag, "rotation", rotation);
        }
        tag.putDouble("scale", scaleTransformation);
        tag.putBoolean("teleportable", teleportable);
        tag.putBoolean("isVisible", visible);
        tag.put("animation", animation.toTag());
    }
    
    /** Sent with the portal's spawn to a client that starts seeing it: its {@link ImmPtlNetworking.PortalState}. */
    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // The write here and the read in readSpawnData must stay in the same format, since both go
        // through PortalState.
        ImmPtlNetworking.PortalState.of(this).write(buffer);
    }
    
    /** The client's portal takes the state it was spawned with, as it takes a portal sync. */
    @Override
    public void readSpawnData(RegistryFriendlyByteBuf additionalData) {
        ImmPtlNetworking.PortalState.read(additionalData).applyTo(this);
    }
    
    public static Vec3 readVec(CompoundTag tag, String key) {
        // Keys get an axis suffix, e.g. "destination" becomes destinationX, destinationY and
        // destinationZ.
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }
    
    public static void writeVec(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }
    
    public static DQuaternion readQuaternion(CompoundTag tag, String key) {
        // The stored components are passed in x, y, z, w order, the order they are written in.
        return new DQuaternion(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"), tag.getDouble(key + "W"));
    }
    
    public static void writeQuaternion(CompoundTag tag, String key, DQuaternion q) {
        tag.putDouble(key + "X", q.x);
        tag.putDouble(key + "Y", q.y);
        tag.putDouble(key + "Z", q.z);
        tag.putDouble(key + "W", q.w);
    }
    
    @Override
    public String toString() {
        return String.format("%s{%s %s %s -> %s %s}", getClass().getSimpleName(), getUUID(),
            level().dimension().location(), getOriginPos(), dimensionTo == null ? "nowhere" : dimensionTo.location(), destination);
    }
}
