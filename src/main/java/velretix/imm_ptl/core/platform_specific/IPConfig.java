/*
 * Keeps the mod's settings as public fields with defaults, one instance per holder, reached
 * statically through getConfig. load must run before getConfig; until then the static holder is
 * null. Editing works by changing fields on an instance and calling saveConfigFile, which hands it
 * to the holder and writes it. Only reducedPortalRendering and regularPortalLengthLimit are
 * mirrored into IPGlobal, by onConfigChanged.
 */
package velretix.imm_ptl.core.platform_specific;

import velretix.imm_ptl.core.IPGlobal;

/**
 * The settings stored in config/immersive_portals.json and edited by IPConfigScreen.
 */
public class IPConfig {
    /**
     * Null until load runs; getConfig throws a NullPointerException before that.
     */
    private static IPConfigHolder holder;
    
    public int maxPortalLayer = 5;
    public boolean lagAttackProof = true;
    public boolean enableCrossPortalSound = true;
    public boolean pureMirror = false;
    public boolean renderYourselfInPortal = true;
    public boolean correctCrossPortalEntityRendering = true;
    /**
     * Also copied to IPGlobal.reducedPortalRendering by onConfigChanged.
     */
    public boolean reducedPortalRendering = false;
    public int dimensionStackViewDistance = 16;
    public boolean netherPortalOverlay = false;
    public boolean enableNetherPortalEffect = true;
    public boolean enableClientPerformanceAdjustment = true;
    public boolean clientTolerantVersionMismatchWithServer = false;
    public boolean compatibilityRenderMode = false;
    public IPGlobal.NetherPortalMode netherPortalMode = IPGlobal.NetherPortalMode.normal;
    public IPGlobal.EndPortalMode endPortalMode = IPGlobal.EndPortalMode.normal;
    public boolean enableMirrorCreation = true;
    public boolean enableWarning = true;
    public boolean lightVanillaNetherPortalWhenCrouching = false;
    public boolean enableServerPerformanceAdjustment = true;
    public boolean enableDatapackPortalGen = true;
    public int indirectLoadingRadiusCap = 8;
    /**
     * Published to IPGlobal as maxNormalPortalRadius, not under its own name.
     */
    public int regularPortalLengthLimit = 64;
    public int scaleLimit = 30;
    public boolean easeCreativePermission = true;
    public boolean easeCommandStickPermission = false;
    public boolean portalsChangeGravityByDefault = false;
    public boolean portalWandUsableOnSurvivalMode = false;
    public boolean shipMountedPortals = true;
    
    /** Reads (or creates) the config file; the mod's start calls it before anything reads it. */
    public static void load() {
        holder = IPConfigHolder.load();
    }
    
    public static IPConfig getConfig() {
        return holder.getConfig();
    }
    
    public void saveConfigFile() {
        // Handing this instance to the holder first makes it the one the holder then saves.
        holder.setConfig(this);
        holder.save();
    }
    
    /** Publishes the values that are read from IPGlobal; the holder calls it on every save. */
    public void onConfigChanged() {
        // Code that reads these IPGlobal fields keeps the old values until this runs.
        IPGlobal.reducedPortalRendering = reducedPortalRendering;
        IPGlobal.maxNormalPortalRadius = regularPortalLengthLimit;
    }
}
