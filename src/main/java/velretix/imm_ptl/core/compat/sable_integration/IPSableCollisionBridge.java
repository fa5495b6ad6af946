package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import java.lang.reflect.Field;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Collision-phase compat with sable.
 * <p>
 * IP's portal code can perform an entity's collision itself, so sable's own
 * collision recording never sees it. This records the collision outcome in sable's
 * per-entity {@code Entity.sable$collisionInfo} field instead.
 * <p>
 * Resolves sable's field by name via reflection. Fails soft: if sable is absent or
 * the field does not exist, a warning is logged once and the bridge stays disabled
 * for the session.
 */
public final class IPSableCollisionBridge {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final String TAG = "[IPSableCollision] ";
    
    private static final String FIELD_NAME = "sable$collisionInfo";
    
    private static volatile Field collisionInfoField;
    
    private static volatile boolean disabled;
    
    private static boolean resolved;
    
    private IPSableCollisionBridge() {
    }
    
    /**
     * Record the outcome of an IP collision in sable's per-entity collision-info slot.
     * {@code attemptedMove} is what {@code collide} received, {@code result} is its
     * return value.
     */
    public static void recordBypassedCollision(
        Entity entity,
        Vec3 attemptedMove,
        Vec3 result,
        boolean minorHorizontalCollision
    ) {
        if (disabled) {
            return;
        }
        Field field = collisionInfoField;
        if (field == null) {
            field = resolve();
            if (field == null) {
                return;
            }
        }
        // Any failure here, including a type mismatch from a different sable build, turns the
        // bridge off for the rest of the session.
        try {
            Writer.write(field, entity, attemptedMove, result, minorHorizontalCollision);
        }
        catch (Throwable t) {
            disabled = true;
            LOGGER.warn(TAG + "cannot record collision outcome for Sable; disabling: {}", String.valueOf(t));
        }
    }
    
    /**
     * Resolves sable's field once; disables the bridge if sable is not loaded or the
     * field is missing.
     */
    private static synchronized Field resolve() {
        if (resolved) {
            return collisionInfoField;
        }
        // Set before the work, so a failed lookup is never retried.
        resolved = true;
        if (!ModList.get().isLoaded("sable")) {
            disabled = true;
            return null;
        }
        try {
            final Field field = Entity.class.getDeclaredField(FIELD_NAME);
            field.setAccessible(true);
            collisionInfoField = field;
            LOGGER.debug(TAG + "active; IP collision outcomes are recorded in Entity.{}", FIELD_NAME);
        }
        catch (Throwable t) {
            disabled = true;
            LOGGER.warn(
                TAG + "Entity.{} not found; Sable may crash on an entity's first move through a portal: {}",
                FIELD_NAME, String.valueOf(t)
            );
        }
        return collisionInfoField;
    }
    
    /**
     * The byte-code references to sable's {@code CollisionInfo} live here so they are
     * only ever loaded after {@link #resolve} found sable's field.
     */
    private static final class Writer {
        static void write(
            Field field,
            Entity entity,
            Vec3 attemptedMove,
            Vec3 result,
            boolean minorHorizontalCollision
        ) throws IllegalAccessException {
            final SubLevelEntityCollision.CollisionInfo info =
                new SubLevelEntityCollision.CollisionInfo();
            info.motion = attemptedMove;
            info.preDeltaMovement = entity.getDeltaMovement();
            // Mth.equal lets tiny floating-point differences on x or z pass as no collision,
            // whereas y uses exact comparison.
            info.horizontalCollision = !Mth.equal(attemptedMove.x, result.x)
                || !Mth.equal(attemptedMove.z, result.z);
            info.verticalCollision = attemptedMove.y != result.y;
            // Counts as landing only when the clipped vertical move was heading downward.
            info.verticalCollisionBelow = info.verticalCollision && attemptedMove.y < 0.0;
            // a minor horizontal collision only counts when the move was actually
            // clipped horizontally
            info.minorHorizontalCollision = info.horizontalCollision && minorHorizontalCollision;
            field.set(entity, info);
        }
    }
}
