package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Compat for the "databank" mod's post-processing shaders.
 * <p>
 * Databank keeps one global matrix, {@code PostShaderManager.viewStackMatrix}. Its value is saved before a portal pass
 * and put back afterwards, so the pass does not leave the portal's view in it.
 * <p>
 * The saved value is the reference held by the field, not a copy.
 */
public class IPDatabankCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    // One-shot lookup: the Field object never changes once found.
    private static boolean initialized = false;
    /** Null when databank is absent, its field was not found, or accessing it failed. */
    @Nullable private static Field viewStackMatrixField = null;

    @Nullable
    private static Field getField() {
        // The flag is set before the lookup, so a failed lookup is not retried.
        if (!initialized) {
            initialized = true;
            // Without databank loaded the class is never looked up, so no class loading error can
            // come from it.
            if (ModList.get().isLoaded("databank")) {
                try {
                    viewStackMatrixField = Class
                        .forName("com.cmdpro.databank.shaders.PostShaderManager")
                        .getField("viewStackMatrix");
                }
                catch (ReflectiveOperationException | LinkageError e) {
                    // LinkageError is caught too, because a class that is present but broken fails
                    // on load rather than on lookup.
                    LOGGER.warn("[IPDatabank] Databank's view matrix not found; its effects may misplace near portals", e);
                }
            }
        }
        return viewStackMatrixField;
    }

    /**
     * @return the current view matrix, to hand back to {@link #afterPortalPass}. Null when unavailable.
     */
    @Nullable
    public static Object beforePortalPass() {
        Field field = getField();
        if (field == null) {
            return null;
        }
        try {
            return field.get(null);
        }
        catch (IllegalAccessException e) {
            // Clearing the field turns both this and every later call into no-ops.
            viewStackMatrixField = null;
            return null;
        }
    }

    /**
     * @param saved the value returned by the matching {@link #beforePortalPass}; nothing is restored when null.
     */
    public static void afterPortalPass(@Nullable Object saved) {
        // Reads the field directly rather than through getField, since a null saved value already
        // means there is nothing to restore.
        Field field = viewStackMatrixField;
        if (field == null || saved == null) {
            return;
        }
        try {
            field.set(null, saved);
        }
        catch (IllegalAccessException | IllegalArgumentException e) {
            // A value of the wrong type or a denied write also turns off any later restore.
            viewStackMatrixField = null;
        }
    }
}
