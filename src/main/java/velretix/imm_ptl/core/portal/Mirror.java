package velretix.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A portal that shows its own side mirrored in its plane: it leads to itself and reflects instead of rotating. It
 * teleports nothing unless made teleportable.
 */
public class Mirror extends Portal {
    public static final EntityType<Mirror> ENTITY_TYPE = createPortalEntityType(Mirror::new);
    
    public Mirror(EntityType<?> entityType, Level level) {
        super(entityType, level);
        // A mirror starts out not teleportable; a saved "teleportable" tag still overrides this,
        // because the tag is read after construction.
        setTeleportable(false);
    }
    
    @Override
    public ResourceKey<Level> getDestDim() {
        // The destination is the mirror itself, so transformPoint turns a point's offset into its
        // reflection about the mirror's own origin.
        return level().dimension();
    }
    
    @Override
    public Vec3 getDestPos() {
        return getOriginPos();
    }
    
    @Override
    public Vec3 transformLocalVecNonScale(Vec3 localVec) {
        // Reflect is applied after the rotation here and before the inverse rotation in the
        // inverse, so each undoes the other. A reflection is its own inverse.
        return reflect(super.transformLocalVecNonScale(localVec));
    }
    
    @Override
    public Vec3 inverseTransformLocalVecNonScale(Vec3 localVec) {
        return super.inverseTransformLocalVecNonScale(reflect(localVec));
    }
    
    private Vec3 reflect(Vec3 v) {
        Vec3 normal = getNormal();
        // Reflects v across the plane through zero with this unit normal: v - 2(v·n)n. E.g. n =
        // (0,0,1), v = (1,2,3) gives (1,2,-3).
        return v.subtract(normal.scale(2 * v.dot(normal)));
    }
}
