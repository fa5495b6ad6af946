/*
 * Takes over NeoForge's handling of complex entity spawn data while ClientWorldLoader reports that
 * the client has switched Minecraft's level to a world other than the player's. In that case, the
 * payload's custom bytes are decoded into the entity with that id in the switched level, and the
 * default handler is cancelled. In every other case, including a null level, the default handler
 * runs unchanged. A missing or unsuitable entity is warned about only when the shared counter's
 * tryDecrement allows it. Errors thrown by the entity's reader are logged, not rethrown.
 */
package velretix.imm_ptl.core.mixin.client.sync;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.handlers.ClientPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.q_misc_util.my_util.CountDownInt;

@Mixin(value = ClientPayloadHandler.class, remap = false)
public class MixinNeoForgeClientPayloadHandler_RedirectedSpawnData {
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    
    /**
     * The counter is static, so it is shared by every payload for as long as the class is loaded,
     * and it starts at 20.
     */
    @Unique
    private static final CountDownInt ip_MISSING_LOG_COUNTER = new CountDownInt(20);
    
    /**
     * While the client world is switched to a world other than the player's,
     * read the complex spawn data into the entity of the current world.
     */
    @Inject(
        method = "handle(Lnet/neoforged/neoforge/network/payload/AdvancedAddEntityPayload;Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void ip_readSpawnDataInSwitchedWorld(
        AdvancedAddEntityPayload msg,
        IPayloadContext context,
        CallbackInfo ci
    ) {
        if (!ClientWorldLoader.getIsWorldSwitched()) {
            return;
        }
        
        ClientLevel currentRawWorld = Minecraft.getInstance().level;
        if (currentRawWorld == null) {
            return;
        }
        // If the switched level is the player's own level, the default handler already targets the
        // right world.
        if (currentRawWorld == context.player().level()) {
            return;
        }
        
        // The cancel comes before the lookup, so the default handler never runs in a switched
        // world, even when the data ends up dropped for lack of an entity.
        ci.cancel();
        
        Entity entity = currentRawWorld.getEntity(msg.entityId());
        // This covers both a null lookup and an entity that does not implement
        // IEntityWithComplexSpawn. complexSpawn is bound only when the check passes.
        if (!(entity instanceof IEntityWithComplexSpawn complexSpawn)) {
            if (ip_MISSING_LOG_COUNTER.tryDecrement()) {
                ip_LOGGER.warn(
                    "[ImmPtl] Spawn data for entity {} arrived for {} but no such entity is there ({})",
                    msg.entityId(), currentRawWorld.dimension().location(), entity
                );
            }
            return;
        }
        
        // Unpooled.wrappedBuffer wraps the payload bytes without copying them. The entity's
        // registry access and the connection type let registry-based codecs inside readSpawnData
        // decode.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.wrappedBuffer(msg.customPayload()),
            entity.registryAccess(),
            context.listener().getConnectionType()
        );
        // Any Throwable from the entity's reader is logged, and the finally releases the wrapper
        // whether or not reading succeeded.
        try {
            complexSpawn.readSpawnData(buf);
        } catch (Throwable t) {
            ip_LOGGER.error("[ImmPtl] Failed to read spawn data of {} in {}", entity, currentRawWorld.dimension().location(), t);
        } finally {
            buf.release();
        }
    }
}
