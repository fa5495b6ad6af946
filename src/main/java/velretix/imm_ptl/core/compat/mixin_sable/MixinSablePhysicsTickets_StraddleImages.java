/*
 * Before Sable updates its physics chunk tickets, every chunk section covered by a straddle image
 * region of the level is enrolled in the physics pipeline. Sections of chunks that Sable does not
 * consider loaded enough are skipped. A section is added to the pipeline and given a ticket the
 * first time it is seen, and every update refreshes its last-inhabited tick, so the image sections
 * stay present.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicket;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;

@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public abstract class MixinSablePhysicsTickets_StraddleImages {
    
    /**
     * Sable's own section-to-ticket map. Entries added here are the same tickets Sable ages and
     * removes.
     */
    @Shadow
    @Final
    private Map<SectionPos, PhysicsChunkTicket> physicsChunks;
    
    //enroll every chunk section covered by a straddle image region of this level as a
    //physics section, so those sections stay present in the physics pipeline
    @Inject(method = "update", at = @At("HEAD"), require = 0)
    private void ip_enrollStraddleImages(
        ServerLevel level,
        ServerSubLevelContainer container,
        SubLevelPhysicsSystem system,
        PhysicsPipeline pipeline,
        double timeStep,
        final CallbackInfo ci
    ) {
        List<AABB> regions = IPStraddle.imageRegionsIn(level);
        if (regions.isEmpty()) {
            return;
        }
        long gameTime = level.getGameTime();
        for (AABB region : regions) {
            // Flooring and shifting right by 4 gives section coordinates. For example, minX -0.5
            // floors to -1 and becomes section -1, while maxX 31.9 floors to 31 and becomes
            // section 1. A maxX of exactly 32.0 reaches section 2.
            int minX = Mth.floor(region.minX) >> 4;
            int maxX = Mth.floor(region.maxX) >> 4;
            int minY = Mth.floor(region.minY) >> 4;
            int maxY = Mth.floor(region.maxY) >> 4;
            int minZ = Mth.floor(region.minZ) >> 4;
            int maxZ = Mth.floor(region.maxZ) >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    //only chunks Sable considers loaded enough for physics
                    if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
                        continue;
                    }
                    for (int y = minY; y <= maxY; y++) {
                        ip_enroll(level, pipeline, x, y, z, gameTime);
                    }
                }
            }
        }
    }
    
    @Unique
    private void ip_enroll(ServerLevel level, PhysicsPipeline pipeline, int x, int y, int z, long gameTime) {
        // Section y values outside the level's vertical range have no section index, so they are
        // skipped.
        int index = level.getSectionIndexFromSectionY(y);
        if (index < 0 || index >= level.getSectionsCount()) {
            return;
        }
        SectionPos sectionPos = SectionPos.of(x, y, z);
        PhysicsChunkTicket ticket = this.physicsChunks.get(sectionPos);
        if (ticket == null) {
            //first touch: add the section to the pipeline and create its ticket
            pipeline.handleChunkSectionAddition(
                level.getChunk(x, z).getSection(index), x, y, z, false
            );
            // The ticket starts at the current game time, and the map entry stops a later update
            // from adding the same section to the pipeline again.
            ticket = new PhysicsChunkTicket(sectionPos, gameTime, null);
            this.physicsChunks.put(sectionPos, ticket);
        }
        //mark the section as inhabited now so its ticket doesn't age out
        ticket.setLastInhabitedTick(gameTime);
    }
}
