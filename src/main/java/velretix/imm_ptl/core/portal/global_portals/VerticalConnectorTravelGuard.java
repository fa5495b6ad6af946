package velretix.imm_ptl.core.portal.global_portals;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.Portal;

/**
 * While an entity is crossing an Immersive Portals vertical connector, the connector
 * teleports it itself. Any other dimension travel at that moment would race it.
 *
 * This listens at highest priority to the cancellable {@link EntityTravelToDimensionEvent}
 * and cancels a transfer while the entity is mid-crossing a connector, so the connector's
 * own travel wins. Transfers that are not near a connector are left alone.
 *
 * Logs (rate-limited) so the cancellation is visible.
 */
public final class VerticalConnectorTravelGuard {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Minimum spacing between log lines per entity, in game ticks. Every such teleport is
     * still cancelled; only the logging is limited.
     */
    private static final long LOG_INTERVAL_TICKS = 100;
    
    // Weak keys so a discarded entity does not linger.
    private static final Map<Entity, Long> LAST_LOGGED = new WeakHashMap<>();
    
    private VerticalConnectorTravelGuard() {
    }
    
    public static void init() {
        NeoForge.EVENT_BUS.addListener(
            EventPriority.HIGHEST, EntityTravelToDimensionEvent.class,
            VerticalConnectorTravelGuard::onTravel
        );
    }
    
    private static void onTravel(EntityTravelToDimensionEvent event) {
        if (blocksTravel(event.getEntity(), event.getDimension())) {
            event.setCanceled(true);
        }
    }
    
    /**
     * @return true if this entity is on a server level and is crossing an Immersive Portals
     * vertical connector at that moment, so travel to {@code target} should be cancelled.
     */
    public static boolean blocksTravel(Entity entity, ResourceKey<Level> target) {
        // Client-side travel events are never cancelled, because global portals are only consulted
        // on a server level.
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        Portal connector = connectorBeingCrossed(level, entity);
        if (connector == null) {
            return false;
        }
        long now = level.getGameTime();
        Long last = LAST_LOGGED.get(entity);
        // The first cancellation for an entity always logs. After that, it logs at most once every
        // 100 ticks for that entity. For example, cancellations at ticks 0, 50 and 100 log at 0
        // and 100.
        if (last == null || now - last >= LOG_INTERVAL_TICKS) {
            LAST_LOGGED.put(entity, now);
            LOGGER.info(
                "[IPVerticalConnector] {} at y {} in {} is crossing the {} into {}:"
                    + " cancelled another mod's teleport to {}",
                entity.getName().getString(),
                String.format("%.2f", entity.getY()),
                level.dimension().location(),
                connector.getNormal().y > 0 ? "floor" : "ceiling",
                connector.getDestDim().location(),
                target.location()
            );
        }
        return true;
    }
    
    private static @Nullable Portal connectorBeingCrossed(Level level, Entity entity) {
        AABB box = entity.getBoundingBox();
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            if (!(portal instanceof VerticalConnectingPortal)) {
                continue;
            }
            if (!portal.canTeleportEntity(entity)) {
                continue;
            }
            // Only the plane's y is checked, not horizontal bounds, because vertical connectors
            // are global portals compared by y alone here.
            double planeY = portal.getOriginPos().y;
            boolean floor = portal.getNormal().y > 0;
            // A floor counts as crossed once the box bottom reaches or passes below the plane. A
            // ceiling counts as crossed once the box top reaches or passes above it.
            boolean crossed = floor ? box.minY <= planeY : box.maxY >= planeY;
            // The first matching connector in storage order is returned, even if several match.
            if (crossed) {
                return portal;
            }
        }
        return null;
    }
}
