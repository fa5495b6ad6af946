package velretix.imm_ptl.core.compat.voxy_integration;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Helpers for drawing Voxy's LODs in portal views.
 */
public final class IPVoxyPortalView {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Switch for drawing Voxy's LODs in portal views.
     */
    public static volatile boolean ENABLED = true;
    
    // --- stencil save/restore ---
    
    private static boolean saved;
    private static boolean stencilTest;
    private static int func;
    private static int ref;
    private static int valueMask;
    private static int writeMask;
    private static int sfail;
    private static int dpfail;
    private static int dppass;
    
    /**
     * Framebuffer name that ensureStencilAttached gave a borrowed stencil, or 0 when none is
     * borrowed.
     */
    private static int stencilAttachedTo;
    
    private static boolean loggedDrawn;
    private static boolean loggedNoStencil;
    
    private IPVoxyPortalView() {
    }
    
    // --- the level a new Voxy renderer is for ---
    
    private static final Object NO_LEVEL = new Object();
    
    /**
     * Stack of the levels that renderers being created stand for; NO_LEVEL marks a scope
     * without a level.
     */
    private static final ArrayDeque<Object> CREATION_LEVELS = new ArrayDeque<>();
    
    public static void beginRendererCreation(@Nullable ClientLevel level) {
        CREATION_LEVELS.push(level != null ? level : NO_LEVEL);
    }
    
    public static void endRendererCreation() {
        // poll rather than pop, so an unmatched end on an empty stack does not throw.
        CREATION_LEVELS.poll();
    }
    
    /**
     * Where the level of a renderer being created comes from, for logging.
     */
    public static String creationLevelSource() {
        // Any open scope is reported as allChanged's, including a NO_LEVEL scope.
        return CREATION_LEVELS.isEmpty() ? "player's" : "allChanged's";
    }
    
    public static int creationScopeDepth() {
        return CREATION_LEVELS.size();
    }
    
    /**
     * The level a renderer being created stands for: the level of the innermost open scope,
     * null if that scope has none, or the player's level outside any scope.
     */
    public static @Nullable ClientLevel creationLevel() {
        // peek gives null only for an empty stack, because null levels are stored as NO_LEVEL.
        Object level = CREATION_LEVELS.peek();
        if (level == null) {
            return Minecraft.getInstance().level;
        }
        return level instanceof ClientLevel clientLevel ? clientLevel : null;
    }
    
    // --- stencil save/restore ---
    
    public static void saveStencil() {
        stencilTest = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        func = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
        ref = GL11.glGetInteger(GL11.GL_STENCIL_REF);
        valueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
        writeMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
        sfail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
        dpfail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
        dppass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
        saved = true;
    }
    
    /**
     * Does nothing unless saveStencil ran since the last restore.
     */
    public static void restoreStencil() {
        if (!saved) {
            return;
        }
        saved = false;
        if (stencilTest) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        }
        else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        GL11.glStencilFunc(func, ref, valueMask);
        GL11.glStencilOp(sfail, dpfail, dppass);
        GL11.glStencilMask(writeMask);
    }
    
    // --- pass ---
    
    /**
     * @return false to skip this frame's draw of Voxy's content into a portal view.
     */
    public static boolean beginPortalPass() {
        // Without a saved, enabled stencil test there is no portal cut-out to keep Voxy's drawing
        // inside.
        if (!saved || !stencilTest) {
            return false;
        }
        
        // The portal's stencil cut-out needs a stencil attachment on Voxy's framebuffer.
        if (!ensureStencilAttached()) {
            if (!loggedNoStencil) {
                loggedNoStencil = true;
                LOGGER.warn("[IPVoxy] Voxy's framebuffer has no stencil; Voxy LODs are not drawn in portal views");
            }
            return false;
        }
        
        if (!loggedDrawn) {
            loggedDrawn = true;
            LOGGER.info("[IPVoxy] Voxy LODs drawn in a portal view");
        }
        return true;
    }
    
    // Detaches the stencil that ensureStencilAttached attached.
    public static void endPortalPass() {
        // Only the attachment made by ensureStencilAttached is removed; a framebuffer that had its
        // own stencil is left alone.
        if (stencilAttachedTo != 0) {
            GL45.glNamedFramebufferTexture(stencilAttachedTo, GL30.GL_STENCIL_ATTACHMENT, 0, 0);
            stencilAttachedTo = 0;
        }
    }
    
    /**
     * While a portal is rendered without shaders, limits drawing to the saved stencil test of the
     * portal, leaving the stencil buffer unchanged.
     */
    public static void limitCompositeToPortal() {
        // Only without shaders; the stencil mask 0 and KEEP ops let the portal's cut-out limit the
        // draw while leaving stencil values unchanged.
        if (!PortalRendering.isRendering() || !saved || !stencilTest || IrisInterface.invoker.isShaders()) {
            return;
        }
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        GL11.glStencilFunc(func, ref, valueMask);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        GL11.glStencilMask(0);
    }
    
    /**
     * True if the bound framebuffer can run a stencil test. Framebuffer 0, the default, is not
     * handled.
     */
    private static boolean ensureStencilAttached() {
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (framebuffer == 0) {
            return false;
        }
        
        int stencilType = GL45.glGetNamedFramebufferAttachmentParameteri(
            framebuffer, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        if (stencilType != GL11.GL_NONE) {
            // Already has a stencil attachment.
            return true;
        }
        
        // Otherwise borrow the stencil of a depth-stencil texture attached as depth.
        int depthType = GL45.glGetNamedFramebufferAttachmentParameteri(
            framebuffer, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        if (depthType != GL30.GL_TEXTURE) {
            return false;
        }
        int texture = GL45.glGetNamedFramebufferAttachmentParameteri(
            framebuffer, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        // Only these two formats hold stencil bits alongside depth, so only they can serve as the
        // stencil attachment too.
        int format = GL45.glGetTextureLevelParameteri(texture, 0, GL30.GL_TEXTURE_INTERNAL_FORMAT);
        if (format != GL30.GL_DEPTH24_STENCIL8 && format != GL30.GL_DEPTH32F_STENCIL8) {
            // Depth texture without stencil.
            return false;
        }
        GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_STENCIL_ATTACHMENT, texture, 0);
        // If the borrowed stencil leaves the framebuffer incomplete, the attachment is undone so
        // the framebuffer is left as it was.
        if (GL45.glCheckNamedFramebufferStatus(framebuffer, GL30.GL_DRAW_FRAMEBUFFER)
            != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL45.glNamedFramebufferTexture(framebuffer, GL30.GL_STENCIL_ATTACHMENT, 0, 0);
            return false;
        }
        stencilAttachedTo = framebuffer;
        return true;
    }
    
    // --- Roxy ---
    
    private static volatile Field roxyActiveService;
    private static volatile boolean roxyLookupDone;
    
    /**
     * @return true if the given render generation service is the one Roxy holds as active, or if
     *         Roxy's field cannot be read.
     */
    public static boolean isRoxyActiveService(Object renderGenerationService) {
        Field field = roxyActiveServiceField();
        if (field == null) {
            return true;
        }
        try {
            // Static field, so the receiver is null.
            return field.get(null) == renderGenerationService;
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            // Fail open.
            return true;
        }
    }
    
    private static @Nullable Field roxyActiveServiceField() {
        // Unsynchronized fast path; both fields are volatile, and lookUpRoxy checks again under
        // its lock so the lookup runs once.
        if (!roxyLookupDone) {
            lookUpRoxy();
        }
        return roxyActiveService;
    }
    
    private static synchronized void lookUpRoxy() {
        if (!roxyLookupDone) {
            try {
                Field field = Class.forName("net.rasanovum.roxy.patch.RoxyVoxyRenderPatch").getDeclaredField("activeRenderGenerationService");
                field.setAccessible(true);
                roxyActiveService = field;
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("[IPVoxy] Cannot read Roxy's active Voxy renderer; LODs through portals may stay empty", e);
            }
            // Set even after a failure, so a missing Roxy is looked up and warned about only once.
            roxyLookupDone = true;
        }
    }
}
