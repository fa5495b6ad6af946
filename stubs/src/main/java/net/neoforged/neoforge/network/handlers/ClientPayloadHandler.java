// Stand-in for NeoForge's ClientPayloadHandler: the loader is the host and is not rebuilt here; only the members this
// mod calls (it is a mixin target). Reads an entity's extra spawn data into the entity of the client player's level.
package net.neoforged.neoforge.network.handlers;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

public final class ClientPayloadHandler {
    private ClientPayloadHandler() {
    }

    public static void handle(AdvancedAddEntityPayload payload, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(payload.entityId());
        if (!(entity instanceof IEntityWithComplexSpawn complexSpawn)) {
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.wrappedBuffer(payload.customPayload()), entity.registryAccess(), context.listener().getConnectionType()
        );
        try {
            complexSpawn.readSpawnData(buf);
        } finally {
            buf.release();
        }
    }
}
