/*
 * Gives each entity a portal collision handler that is created lazily and refreshed at the start
 * of every tick. It also exposes the entity's protected level setter and its removal reset through
 * IEEntity. The handler stays null until the entity first ticks, so ip_getPortalCollisionHandler
 * returns null for an entity that has never ticked.
 */
package velretix.imm_ptl.core.mixin.common.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.ducks.IEEntity;

/** Each entity keeps the portals it is passing through, found again at the start of each of its ticks. */
@Mixin(Entity.class)
public abstract class MixinEntity implements IEEntity {
    @Unique
    private @Nullable PortalCollisionHandler ip_portalCollisionHandler;
    
    @Shadow
    protected abstract void setLevel(Level level);
    
    @Shadow
    protected abstract void unsetRemoved();
    
    /**
     * Runs at HEAD, so the handler works from the entity's state before this tick's own logic.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void ip_updatePortalCollision(CallbackInfo ci) {
        // The handler is created on first use, so an entity that never ticks keeps a null handler.
        if (ip_portalCollisionHandler == null) {
            ip_portalCollisionHandler = new PortalCollisionHandler();
        }
        ip_portalCollisionHandler.update((Entity) (Object) this);
    }
    
    @Override
    public @Nullable PortalCollisionHandler ip_getPortalCollisionHandler() {
        return ip_portalCollisionHandler;
    }
    
    @Override
    public void ip_setWorld(Level world) {
        setLevel(world);
    }
    
    @Override
    public void ip_unsetRemoved() {
        unsetRemoved();
    }
}
