package velretix.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * How one level is rendered in a pass: which level, from where, how far, and with or without sky and hand. The
 * renderer pushes one for each view through a portal and pops it afterwards; the ordinary view has none.
 */
public class WorldRenderInfo {
    /**
     * Passes are added at the end, so the last one is the innermost.
     */
    private static final Deque<WorldRenderInfo> renderInfoStack = new ArrayDeque<>();
    
    public final ClientLevel world;
    public final Vec3 cameraPos;
    public final int renderDistance;
    public final boolean doRenderHand;
    public final boolean doRenderSky;
    
    /**
     * renderDistance is in chunks; PortalRenderer multiplies it by 16 to get blocks. Nothing is
     * checked here.
     */
    public WorldRenderInfo(ClientLevel world, Vec3 cameraPos, int renderDistance, boolean doRenderHand, boolean doRenderSky) {
        this.world = world;
        this.cameraPos = cameraPos;
        this.renderDistance = renderDistance;
        this.doRenderHand = doRenderHand;
        this.doRenderSky = doRenderSky;
    }
    
    /** Whether a level is being rendered through a portal now. */
    public static boolean isRendering() {
        return !renderInfoStack.isEmpty();
    }
    
    /** The innermost render info, or null when none is pushed. */
    public static @Nullable WorldRenderInfo getTopRenderInfo() {
        return renderInfoStack.peekLast();
    }
    
    /** The render distance, in chunks, of the pass rendered now: the client's own outside any portal. */
    public static int getRenderDistance() {
        WorldRenderInfo top = getTopRenderInfo();
        // The client's effective render distance is also in chunks, so both branches return the
        // same unit.
        return top != null ? top.renderDistance : Minecraft.getInstance().options.getEffectiveRenderDistance();
    }
    
    public static void pushRenderInfo(WorldRenderInfo renderInfo) {
        renderInfoStack.addLast(renderInfo);
    }
    
    public static void popRenderInfo() {
        // ArrayDeque.removeLast throws NoSuchElementException when nothing is pushed, so pops must
        // pair with pushes.
        renderInfoStack.removeLast();
    }
}
