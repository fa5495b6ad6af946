package velretix.imm_ptl.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class McHelper {
    private McHelper() {
    }
    
    /**
     * The entities of the class whose bounding box touches the box and that pass the predicate, in a new list the
     * caller may change. {@code maxEntitySizeHint} is how far an entity's box may reach beyond its position: the level
     * looks only at entities positioned near the box, so the search is widened by it.
     */
    public static <T extends Entity> List<T> findEntitiesByBox(
        Class<T> entityClass, Level world, AABB box, double maxEntitySizeHint, Predicate<T> predicate
    ) {
        // The widened box only makes the level look further; the predicate tests against the
        // original box, so no entity outside it gets in. A box 4 blocks wide with a hint of 64
        // searches 132 blocks wide.
        return new ArrayList<>(world.getEntitiesOfClass(
            entityClass, box.inflate(maxEntitySizeHint), e -> e.getBoundingBox().intersects(box) && predicate.test(e)
        ));
    }
}
