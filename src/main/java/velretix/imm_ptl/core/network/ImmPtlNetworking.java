/*
 * Builds, encodes and handles the portal core's play payloads. On the server, portals are
 * snapshotted into PortalState records, either one entity through PortalSyncPacket.of or all of a
 * level's global portals through GlobalPortalSyncPacket.of, and sent with PacketDistributor. Each
 * codec writes and reads its fields in one fixed order that both ends must share. On the client,
 * the handlers hand off to ClientSide, which finds the target level through ClientWorldLoader and
 * either updates an existing portal entity or builds new portal entities to replace the level's
 * global portal list. TeleportPacket goes the other way and is queued onto the server thread.
 */
package velretix.imm_ptl.core.network;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * The portal core's play payloads: a client's report that its player went through a portal ({@link TeleportPacket}),
 * and the server's portal state for the clients ({@link PortalSyncPacket} for one portal entity,
 * {@link GlobalPortalSyncPacket} for a level's global portals). What the client does with them is in
 * {@link ClientSide}, which only the client loads.
 */
public final class ImmPtlNetworking {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private ImmPtlNetworking() {
    }
    
    /** Sends the portal's state to every player of its server (a client without the portal's level ignores it). */
    public static void sendPortalSync(Portal portal) {
        // Only a portal in a server level has players to send to; for a portal in a client level
        // this does nothing.
        if (!(portal.level() instanceof ServerLevel level)) {
            return;
        }
        // The snapshot is built once, and the same payload goes to every player.
        PortalSyncPacket packet = PortalSyncPacket.of(portal);
        // Every player of the server receives it, not only players in the portal's level; a
        // receiver without that level drops it in applyPortalSync.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }
    
    /** Sends every level's global portals to one player (when it joins). */
    public static void sendAllGlobalPortalsTo(ServerPlayer player) {
        // One payload is sent per level, even for a level with no global portals; its empty list
        // is still applied on the client.
        for (ServerLevel level : player.server.getAllLevels()) {
            PacketDistributor.sendToPlayer(player, GlobalPortalSyncPacket.of(level));
        }
    }
    
    // ---- payloads ---------------------------------------------------------------------
    
    /**
     * Client to server: the player went through the portal {@code portalId} of {@code dimensionBefore}, from
     * {@code posBefore}. The server checks and carries out the teleport
     * ({@link ServerTeleportationManager#onPlayerTeleportedInClient}).
     */
    public record TeleportPacket(ResourceKey<Level> dimensionBefore, Vec3 posBefore, UUID portalId) implements CustomPacketPayload {
        public static final Type<TeleportPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "teleport"));
        /**
         * The writer and the reader must keep the same field order: dimension key, position, then
         * portal UUID.
         */
        public static final StreamCodec<FriendlyByteBuf, TeleportPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeResourceKey(packet.dimensionBefore());
                buf.writeVec3(packet.posBefore());
                buf.writeUUID(packet.portalId());
            },
            buf -> new TeleportPacket(buf.readResourceKey(Registries.DIMENSION), buf.readVec3(), buf.readUUID())
        );
        
        public void handle(ServerPayloadContext context) {
            ServerPlayer player = context.player();
            // The player is taken from the context when the payload is handled, but the teleport
            // runs through enqueueWork on the server's main thread.
            context.enqueueWork(() -> ServerTeleportationManager.of(player.server)
                .onPlayerTeleportedInClient(player, dimensionBefore, posBefore, portalId));
        }
        
        @Override
        public Type<TeleportPacket> type() {
            return TYPE;
        }
    }
    
    /** Server to client: the current state of one portal entity of a level; the client's copy takes it. */
    public record PortalSyncPacket(ResourceKey<Level> dimension, int entityId, PortalState state) implements CustomPacketPayload {
        public static final Type<PortalSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "portal_sync"));
        /**
         * Entity ids are looked up only within the named level on the client, so the dimension key
         * is written first.
         */
        public static final StreamCodec<FriendlyByteBuf, PortalSyncPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeResourceKey(packet.dimension());
                buf.writeVarInt(packet.entityId());
                packet.state().write(buf);
            },
            buf -> new PortalSyncPacket(buf.readResourceKey(Registries.DIMENSION), buf.readVarInt(), PortalState.read(buf))
        );
        
        public static PortalSyncPacket of(Portal portal) {
            return new PortalSyncPacket(portal.level().dimension(), portal.getId(), PortalState.of(portal));
        }
        
        public void handle() {
            ClientSide.applyPortalSync(this);
        }
        
        @Override
        public Type<PortalSyncPacket> type() {
            return TYPE;
        }
    }
    
    /** Server to client: all global portals of a level; the client's global portals of that level become these. */
    public record GlobalPortalSyncPacket(ResourceKey<Level> dimension, List<GlobalPortalEntry> portals) implements CustomPacketPayload {
        public static final Type<GlobalPortalSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "global_portal_sync"));
        public static final StreamCodec<FriendlyByteBuf, GlobalPortalSyncPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeResourceKey(packet.dimension());
                // The count goes before the entries, and the reader uses it both to size the list
                // and to know how many entries to read.
                buf.writeVarInt(packet.portals().size());
                for (GlobalPortalEntry entry : packet.portals()) {
                    entry.write(buf);
                }
            },
            buf -> {
                ResourceKey<Level> dimension = buf.readResourceKey(Registries.DIMENSION);
                int count = buf.readVarInt();
                List<GlobalPortalEntry> portals = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    portals.add(GlobalPortalEntry.read(buf));
                }
                return new GlobalPortalSyncPacket(dimension, portals);
            }
        );
        
        public static GlobalPortalSyncPacket of(ServerLevel level) {
            List<GlobalPortalEntry> portals = new ArrayList<>();
            for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
                // The type's registry id lets the client try to create the same portal subclass.
                ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(portal.getType());
                portals.add(new GlobalPortalEntry(typeId, portal.getUUID(), PortalState.of(portal)));
            }
            return new GlobalPortalSyncPacket(level.dimension(), portals);
        }
        
        public void handle() {
            ClientSide.applyGlobalPortalSync(this);
        }
        
        @Override
        public Type<GlobalPortalSyncPacket> type() {
            return TYPE;
        }
    }
    
    /** One global portal: its entity type (null when the type is not registered: a plain portal), its id, its state. */
    public record GlobalPortalEntry(@Nullable ResourceLocation entityType, UUID uuid, PortalState state) {
        void write(FriendlyByteBuf buf) {
            // A presence flag comes before the optional type id, and read checks the same flag.
            buf.writeBoolean(entityType != null);
            if (entityType != null) {
                buf.writeResourceLocation(entityType);
            }
            buf.writeUUID(uuid);
            state.write(buf);
        }
        
        static GlobalPortalEntry read(FriendlyByteBuf buf) {
            // Java evaluates the arguments left to right, so the UUID and then the state are read
            // after the type, in the order write put them.
            ResourceLocation type = buf.readBoolean() ? buf.readResourceLocation() : null;
            return new GlobalPortalEntry(type, buf.readUUID(), PortalState.read(buf));
        }
    }
    
    /** What a client needs of a portal: where it is, its shape, where it leads and its animation's data. */
    public record PortalState(
        Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
        @Nullable ResourceKey<Level> destDim, Vec3 destPos, DQuaternion rotation, double scale,
        boolean teleportable, boolean visible, boolean global, CompoundTag animation
    ) {
        public static PortalState of(Portal portal) {
            return new PortalState(
                portal.getOriginPos(), portal.getAxisW(), portal.getAxisH(), portal.getWidth(), portal.getHeight(),
                portal.getDestDim(), portal.getDestPos(), portal.getRotationD(), portal.getScale(),
                portal.isTeleportable(), portal.isVisible(), portal.getIsGlobal(), portal.animation.toTag()
            );
        }
        
        /**
         * Copies the snapshot onto an existing portal entity, or onto a freshly created one for
         * global portals.
         */
        public void applyTo(Portal portal) {
            portal.setOriginPos(origin);
            portal.setOrientationAndSize(axisW, axisH, width, height);
            // A null destination dimension leaves the portal's current destination in place, and
            // destPos is then ignored.
            if (destDim != null) {
                portal.setDestination(destDim, destPos);
            }
            portal.setRotation(rotation);
            portal.setScale(scale);
            portal.setTeleportable(teleportable);
            portal.setVisible(visible);
            portal.setGlobal(global);
            portal.animation.readFromTag(animation);
            // reloadPortal comes last so that it sees every field set above.
            portal.reloadPortal();
        }
        
        public void write(FriendlyByteBuf buf) {
            buf.writeVec3(origin);
            buf.writeVec3(axisW);
            buf.writeVec3(axisH);
            buf.writeDouble(width);
            buf.writeDouble(height);
            // destDim is optional, but destPos is always written, so the reader always reads it.
            buf.writeBoolean(destDim != null);
            if (destDim != null) {
                buf.writeResourceKey(destDim);
            }
            buf.writeVec3(destPos);
            // The quaternion goes out as four doubles in the order x, y, z, w, and read hands them
            // to the DQuaternion constructor in that same wire order.
            buf.writeDouble(rotation.x);
            buf.writeDouble(rotation.y);
            buf.writeDouble(rotation.z);
            buf.writeDouble(rotation.w);
            buf.writeDouble(scale);
            buf.writeBoolean(teleportable);
            buf.writeBoolean(visible);
            buf.writeBoolean(global);
            buf.writeNbt(animation);
        }
        
        /**
         * The locals follow the write order. The trailing arguments of the constructor call rely
         * on left-to-right evaluation to read scale, then teleportable, visible and global, then
         * the animation tag.
         */
        public static PortalState read(FriendlyByteBuf buf) {
            Vec3 origin = buf.readVec3();
            Vec3 axisW = buf.readVec3();
            Vec3 axisH = buf.readVec3();
            double width = buf.readDouble();
            double height = buf.readDouble();
            ResourceKey<Level> destDim = buf.readBoolean() ? buf.readResourceKey(Registries.DIMENSION) : null;
            Vec3 destPos = buf.readVec3();
            DQuaternion rotation = new DQuaternion(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
            return new PortalState(origin, axisW, axisH, width, height, destDim, destPos, rotation,
                buf.readDouble(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readNbt());
        }
    }
    
    /** The client's half: loaded only when a client handles a payload, so a dedicated server never loads it. */
    private static final class ClientSide {
        private ClientSide() {
        }
        
        static void applyPortalSync(PortalSyncPacket packet) {
            // A null level means the client has none for this dimension, and the sync is dropped.
            ClientLevel world = ClientWorldLoader.getOptionalWorld(packet.dimension());
            if (world == null) {
                return;
            }
            // The entity can be missing, or can be something other than a portal; either case goes
            // to the debug log instead of failing.
            Entity entity = world.getEntity(packet.entityId());
            if (entity instanceof Portal portal) {
                packet.state().applyTo(portal);
            } else {
                LOGGER.debug("Portal sync for entity {} of {}, which the client does not have as a portal ({})",
                    packet.entityId(), packet.dimension().location(), entity);
            }
        }
        
        /** The level is created when the client is in a world but has none for the dimension yet. */
        static void applyGlobalPortalSync(GlobalPortalSyncPacket packet) {
            // The packet is dropped only when the level is missing and the client is not
            // initialized. A missing level on an initialized client falls through to getWorld.
            if (ClientWorldLoader.getOptionalWorld(packet.dimension()) == null && !ClientWorldLoader.getIsInitialized()) {
                LOGGER.warn("Dropped the global portals of {}: the client is in no world", packet.dimension().location());
                return;
            }
            ClientLevel world = ClientWorldLoader.getWorld(packet.dimension());
            List<Portal> portals = new ArrayList<>();
            for (GlobalPortalEntry entry : packet.portals()) {
                EntityType<?> type = entry.entityType() == null ? null : BuiltInRegistries.ENTITY_TYPE.get(entry.entityType());
                // A null type id falls back to the plain portal type.
                Entity created = (type == null ? Portal.ENTITY_TYPE : type).create(world);
                // If the named type creates something that is not a Portal, or creates nothing,
                // the instanceof test fails and a plain portal is created instead.
                Portal portal = created instanceof Portal p ? p : Portal.ENTITY_TYPE.create(world);
                // The portal takes the server's UUID, so the client copy carries the same id as
                // the server's portal.
                portal.setUUID(entry.uuid());
                entry.state().applyTo(portal);
                portals.add(portal);
            }
            // The list is handed over in one call, after every portal has been built and given its
            // state.
            GlobalPortalStorage.setClientPortals(world, portals);
        }
    }
}
