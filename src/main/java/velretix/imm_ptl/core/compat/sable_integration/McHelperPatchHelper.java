package velretix.imm_ptl.core.compat.sable_integration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.entity.LevelEntityGetter;

import velretix.imm_ptl.core.mixin.common.mc_util.IELevelEntityGetterAdapter;

/**
 * Static helpers for the Sable entity-access patch ({@code mixin_sable}).
 *
 * <p>Finds IP's own entity getter inside a chain of wrapping {@link LevelEntityGetter}s by
 * following, via reflection, the fields whose type is {@code LevelEntityGetter}.
 */
public final class McHelperPatchHelper {
    
    private static final Field[] NO_FIELDS = new Field[0];
    
    // Accessible LevelEntityGetter-typed fields per concrete class, including inherited ones.
    // Concurrent, as it may be read and filled from several threads.
    private static final Map<Class<?>, Field[]> CANDIDATE_FIELDS = new ConcurrentHashMap<>();
    
    private McHelperPatchHelper() {
    }
    
    /**
     * Walks the wrapper chain starting at {@code entityGetter} and returns the first getter that
     * implements {@link IELevelEntityGetterAdapter}.
     *
     * @return that getter, or {@code entityGetter} itself if the chain contains none.
     */
    public static LevelEntityGetter unwrapGetter(LevelEntityGetter entityGetter) {
        // Identity is by equals/hashCode of the wrappers; a wrapper overriding these could end the
        // walk early.
        HashSet<Object> visited = new HashSet<>();
        Object current = entityGetter;
        // Each hop follows the first non-null LevelEntityGetter-typed field of the current
        // object; the visited set stops the walk on cycles.
        while (current != null && visited.add(current)) {
            if (current instanceof IELevelEntityGetterAdapter) {
                return (LevelEntityGetter) current;
            }
            current = firstWrappedGetter(current);
        }
        // When no adapter is found, the caller gets back the outermost getter, not the last one
        // reached.
        return entityGetter;
    }
    
    /**
     * Returns the first non-self-referential {@link LevelEntityGetter} stored in any declared
     * field of {@code current}'s class or its superclasses — or {@code null} if there isn't one.
     */
    private static Object firstWrappedGetter(Object current) {
        for (Field field : candidateFieldsOf(current.getClass())) {
            try {
                Object value = field.get(current);
                // Skipping a field that points back at the object itself stops a one-step self
                // loop before the visited set is consulted.
                if (value != null && value != current) {
                    return value;
                }
            } catch (Throwable ignored) {
                // Unreadable field; try the next one.
            }
        }
        return null;
    }
    
    private static Field[] candidateFieldsOf(Class<?> concreteClass) {
        Field[] cached = CANDIDATE_FIELDS.get(concreteClass);
        if (cached != null) {
            return cached;
        }
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> cls = concreteClass; cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                // Matches fields declared as LevelEntityGetter or a subtype; a getter stored in a
                // field of type Object is never followed.
                if (LevelEntityGetter.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        fields.add(field);
                    } catch (Throwable ignored) {
                        // Fields that cannot be made accessible are skipped.
                    }
                }
            }
        }
        // Classes with no candidate fields share one empty array so the cache still records them
        // and the reflection scan is not repeated.
        Field[] result = fields.isEmpty() ? NO_FIELDS : fields.toArray(new Field[0]);
        // Two threads missing together both scan and both put; the results are equal, so the last
        // write is harmless.
        CANDIDATE_FIELDS.put(concreteClass, result);
        return result;
    }
}
