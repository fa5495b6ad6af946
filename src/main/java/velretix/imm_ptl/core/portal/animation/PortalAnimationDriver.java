package velretix.imm_ptl.core.portal.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** Moves one side of a portal over time, relative to that side's reference state. */
public interface PortalAnimationDriver {
    /** The readers of saved drivers by type id: each makes a driver again from its {@link #toTag data}. */
    Map<String, Function<CompoundTag, PortalAnimationDriver>> READERS = new ConcurrentHashMap<>();
    
    /**
     * The change from the reference state at this time; null when the driver is done and is to be dropped.
     */
    @Nullable
    DeltaUnilateralPortalState getAnimationResult(long gameTime, float partialTicks);
    
    /** The id its reader is kept under in {@link #READERS}. */
    String getTypeId();
    
    /** What its reader needs to make it again. */
    CompoundTag toTag();
}
