package velretix.imm_ptl.core.render.context_management;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.portal.Portal;

/** What is known about the frame being rendered, updated before each frame ({@link IPGlobal.PreGameRenderEvent}). */
public class RenderStates {
    /** A frame that follows the previous one by more than this is laggy. */
    private static final long LAGGY_FRAME_NANOS = 1_000_000_000L / 15;
    
    /** Counts the frames; each frame has its own value. */
    public static int frameIndex = 0;
    /** Whether the previous frame took long (under 15 frames per second). */
    public static boolean isLaggy = false;
    /** The portal chains (outermost first) rendered through in the previous frame. */
    public static List<List<WeakReference<Portal>>> lastPortalRenderInfos = new ArrayList<>();
    /** The portal chains rendered through in this frame so far. */
    static List<List<WeakReference<Portal>>> portalRenderInfos = new ArrayList<>();
    /** The game's camera for this frame, before any portal pass moves the view. */
    public static @Nullable Camera originalCamera = null;
    /** The dimension the player is in for this frame. */
    public static @Nullable ResourceKey<Level> originalPlayerDimension = null;
    
    private static long lastFrameNanos = 0;
    
    public static void init() {
        // Register only once. A second listener would run onPreRender twice a frame, and the
        // second run would never see a laggy gap.
        NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, e -> onPreRender());
    }
    
    /** Starts a frame: counts it, tells whether the last one was slow, and takes the camera and the player's dimension. */
    public static void onPreRender() {
        long now = System.nanoTime();
        // lastFrameNanos is 0 only before the first frame, which is therefore never laggy. The
        // limit is 1e9 / 15 = 66,666,666 ns, about 66.7 ms.
        isLaggy = lastFrameNanos != 0 && now - lastFrameNanos > LAGGY_FRAME_NANOS;
        lastFrameNanos = now;
        frameIndex++;
        // A new list is swapped in rather than clearing the old one. The previous frame's chains
        // stay intact for readers while this frame's chains fill the new list.
        lastPortalRenderInfos = portalRenderInfos;
        portalRenderInfos = new ArrayList<>();
        Minecraft client = Minecraft.getInstance();
        originalCamera = client.gameRenderer.getMainCamera();
        // Null when there is no player, e.g. with no level loaded.
        originalPlayerDimension = client.player == null ? null : client.player.level().dimension();
    }
}
