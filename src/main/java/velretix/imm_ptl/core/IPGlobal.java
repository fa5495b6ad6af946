package velretix.imm_ptl.core;

import net.neoforged.bus.api.Event;

/**
 * Values published from the config for the code that reads them here, the portal modes, and the
 * client-side tick and frame events.
 */
public class IPGlobal {
    /** Set by IPConfig.onConfigChanged from the config's reducedPortalRendering. */
    public static boolean reducedPortalRendering = false;
    
    /** The largest radius of a regular portal, from the config's regularPortalLengthLimit. */
    public static int maxNormalPortalRadius = 64;
    
    /**
     * Lower-case constants: name() and valueOf() use these exact spellings, so renaming one
     * changes its text form.
     */
    public enum NetherPortalMode {
        normal, vanilla, disabled
    }
    
    /**
     * The same three values as NetherPortalMode, as a type of its own for end portals.
     */
    public enum EndPortalMode {
        normal, vanilla, disabled
    }
    
    /** Posted on NeoForge.EVENT_BUS once after each client tick. */
    public static class PostClientTickEvent extends Event {
    }
    
    /** Posted on NeoForge.EVENT_BUS once before each frame is rendered. */
    public static class PreGameRenderEvent extends Event {
    }
}
