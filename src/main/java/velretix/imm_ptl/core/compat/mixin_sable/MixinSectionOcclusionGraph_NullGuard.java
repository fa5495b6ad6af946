/*
 * Keeps section-compiled notifications from being lost while SectionOcclusionGraph has no current
 * graph. Calls that arrive during that window are cancelled and queued in a per-instance deque.
 * The first call that finds a graph again drains the queue by calling onSectionCompiled for each
 * queued section, then lets its own section continue to vanilla. A replaying flag makes those
 * nested calls skip the drain step.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While {@code SectionOcclusionGraph}'s current graph is missing, cancels
 * {@code onSectionCompiled} and queues the section (up to 8192 entries).
 * The next call that finds the graph present replays the queued sections
 * before proceeding.
 */
@Mixin(SectionOcclusionGraph.class)
public class MixinSectionOcclusionGraph_NullGuard {

    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();

    /**
     * Only checked for null and for an empty value; its element type does not matter here.
     */
    @Shadow
    @Final
    private AtomicReference<?> currentGraph;

    /**
     * Created on the first deferral, and never discarded afterwards, only emptied.
     */
    @Unique
    private ArrayDeque<SectionRenderDispatcher.RenderSection> ip_deferredSections;

    @Unique
    private boolean ip_replaying;

    /*spotless:off*/
    @Inject(method = "onSectionCompiled", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_deferWhenGraphRebuilding(SectionRenderDispatcher.RenderSection section, CallbackInfo ci) {
        try {
            // A missing holder and a holder with no value both count as a rebuild in progress.
            boolean graphRebuilding = this.currentGraph == null || this.currentGraph.get() == null;
            if (graphRebuilding) {
                if (this.ip_deferredSections == null) {
                    this.ip_deferredSections = new ArrayDeque<>();
                }
                // The queue is empty only at the start of a deferral window, so this debug line
                // appears once per window.
                if (this.ip_deferredSections.isEmpty()) {
                    ip_LOGGER.debug("[IPSableOcclusionGuard] graph rebuilding; deferring section registrations");
                }
                // Past the cap, sections are cancelled without being queued. For example, the
                // 8193rd section in one window is never replayed.
                if (this.ip_deferredSections.size() < 8192) {
                    this.ip_deferredSections.add(section);
                }
                ci.cancel();
                return;
            }

            // Nested calls made by the replay loop below go straight on to vanilla.
            if (this.ip_replaying) {
                return;
            }
            if (this.ip_deferredSections == null || this.ip_deferredSections.isEmpty()) {
                return;
            }
            this.ip_replaying = true;
            try {
                // The size is taken before polling, since the loop removes each entry as it goes.
                int replayCount = this.ip_deferredSections.size();
                SectionOcclusionGraph self = (SectionOcclusionGraph) (Object) this;
                SectionRenderDispatcher.RenderSection replay;
                // Each entry is removed from the queue before its section is replayed.
                while ((replay = this.ip_deferredSections.poll()) != null) {
                    self.onSectionCompiled(replay);
                }
                ip_LOGGER.debug(
                    "[IPSableOcclusionGuard] replayed {} deferred section registrations",
                    replayCount
                );
            } finally {
                // Reset in finally, so a throw mid-replay does not leave later calls bypassing the
                // drain. Any entries not yet polled stay queued for the next call.
                this.ip_replaying = false;
            }
        } catch (Throwable ignored) {
            // Never let a defensive guard break vanilla rendering.
        }
    }
    /*spotless:on*/
}
