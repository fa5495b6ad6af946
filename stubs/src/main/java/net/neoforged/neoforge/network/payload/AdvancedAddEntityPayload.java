// Stand-in for NeoForge's AdvancedAddEntityPayload: the loader is the host and is not rebuilt here; only the members
// this mod calls. The extra spawn data of an entity (IEntityWithComplexSpawn), by entity id.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdvancedAddEntityPayload(int entityId, byte[] customPayload) implements CustomPacketPayload {
    public static final Type<AdvancedAddEntityPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_add_entity"));
    public static final StreamCodec<FriendlyByteBuf, AdvancedAddEntityPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.entityId());
            buf.writeByteArray(payload.customPayload());
        },
        buf -> new AdvancedAddEntityPayload(buf.readVarInt(), buf.readByteArray())
    );

    @Override
    public Type<AdvancedAddEntityPayload> type() {
        return TYPE;
    }
}
