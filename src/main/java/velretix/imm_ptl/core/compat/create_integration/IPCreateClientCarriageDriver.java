package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.IPGlobal;

/**
 * A carriage spanning dimensions has a contraption entity on the client for each half. Per client
 * tick, the first half that asks claims the carriage; the other half sees it is driven by another.
 */
public final class IPCreateClientCarriageDriver
{
    /**
     * Counts post client ticks once registered; claims compare against it.
     */
    private static int clientTick;
    private static boolean registered;
    /**
     * Weak keys: a claim dies with its carriage.
     */
    private static final Map<Carriage, Claim> CLAIMS = new WeakHashMap<>();

    private IPCreateClientCarriageDriver() {}

    /** Who claimed this carriage, and on which tick. Weak: a claim dies with its carriage. */
    private static final class Claim {
        int tick;
        /** Not cleared on removal - so reads ask isRemoved() instead. */
        CarriageContraptionEntity driver;
    }

    /** Idempotent. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Bumped after each client tick, so every contraption asking within one tick sees the same
        // value.
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> clientTick++);
    }

    /**
     * True if this contraption drives the carriage this client tick: it already holds the claim, or
     * no live contraption claimed it yet this tick.
     */
    public static boolean drives(Carriage carriage, CarriageContraptionEntity contraption) {
        // Missing arguments count as driving, so callers go ahead unchanged.
        if (carriage == null || contraption == null) {
            return true;
        }
        Claim claim = CLAIMS.computeIfAbsent(carriage, c -> new Claim());
        // A live claim from this tick decides. A claim from an earlier tick, or by a removed
        // driver, is taken over.
        if (claim.tick == clientTick && claim.driver != null && !claim.driver.isRemoved()) {
            return claim.driver == contraption;
        }
        claim.tick = clientTick;
        claim.driver = contraption;
        return true;
    }

    /** Another live contraption claimed this carriage on this or the previous client tick. */
    public static boolean isDrivenByOther(Carriage carriage, CarriageContraptionEntity contraption) {
        Claim claim = CLAIMS.get(carriage);
        return claim != null
            && claim.driver != null
            && claim.driver != contraption
            && !claim.driver.isRemoved()
            && clientTick - claim.tick <= 1;
    }
}
