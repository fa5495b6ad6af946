package velretix.imm_ptl.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.mixin.client.sync.IEClientPacketListener;
import velretix.imm_ptl.core.platform_specific.GarleToClientEntry;
import velretix.imm_ptl.core.platform_specific.GarleToModEntry;
import velretix.imm_ptl.core.portal.Portal;

/** Starts the mod once per test run as the loader does, and makes small servers for the tests. */
public final class TestGame {
    /**
     * Set once by startMod under the class lock; every test in the run shares this one container
     * and its bus.
     */
    private static ModContainer container;

    private TestGame() {
    }

    /** Constructs both @Mod entries with their mod bus and posts the registrations on it. */
    public static synchronized ModContainer startMod() {
        // Only the first call does any setup; later calls return the same container, so the
        // registrations are posted once per run.
        if (container == null) {
            try {
                // The loader paths point into a new temporary directory, so test runs never share
                // files.
                FMLPaths.loadAbsolutePaths(Files.createTempDirectory("ip_aeronautics-test"));
            } catch (java.io.IOException e) {
                // Rethrown unchecked because startMod declares no checked exceptions.
                throw new java.io.UncheckedIOException(e);
            }
            container = new ModContainer("ip_aeronautics", IEventBus.create());
            // Create, Distant Horizons and Sable, whose stand-ins are on the class path, are loaded too, so their bridges join as in
            // the game.
            ModList.of(List.of(container, new ModContainer("create", IEventBus.create()),
                new ModContainer("distanthorizons", IEventBus.create()), new ModContainer("sable", IEventBus.create()).withVersion("2.0.6")));
            // Both entries must be built before the posts below, so that their listeners on this
            // bus receive them.
            new GarleToModEntry(container.getEventBus(), container);
            new GarleToClientEntry(container.getEventBus(), container);
            container.getEventBus().post(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
            container.getEventBus().post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        return container;
    }

    /** A started mod and a server with an overworld and a nether. */
    public static MinecraftServer server() {
        startMod();
        MinecraftServer server = new MinecraftServer();
        server.createLevel(Level.OVERWORLD);
        server.createLevel(Level.NETHER);
        return server;
    }

    /**
     * A count of zero or less runs no tick. The supplier answers true every time, so no tick is
     * cut short for lack of time.
     */
    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
        }
    }

    /** A server player as the game has it with MixinEntity applied, which the teleportation managers move between levels. */
    public static ServerPlayer player(MinecraftServer server, ServerLevel level) {
        // Each IEEntity hook maps straight onto the player's own member; no portal collision
        // handler is supplied.
        class MovablePlayer extends ServerPlayer implements IEEntity {
            MovablePlayer(MinecraftServer server, ServerLevel level) {
                super(server, level, "Steve");
            }

            @Override
            public PortalCollisionHandler ip_getPortalCollisionHandler() {
                return null;
            }

            @Override
            public void ip_setWorld(Level world) {
                // Changes only the level reference; the player is neither removed from nor added
                // to any level here.
                setLevel(world);
            }

            @Override
            public void ip_unsetRemoved() {
                unsetRemoved();
            }
        }
        return new MovablePlayer(server, level);
    }

    /** The client's player as the game has it with MixinEntity applied, which ClientTeleportationManager moves between levels. */
    static class MovableLocalPlayer extends LocalPlayer implements IEEntity {
        MovableLocalPlayer(ClientLevel level) {
            super(level, "Steve");
        }

        @Override
        public PortalCollisionHandler ip_getPortalCollisionHandler() {
            return null;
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

    /** The game's client connection with IEClientPacketListener applied: the accessor sets its private level, as the mixin does. */
    public static class ClientEnd extends ClientPacketListener implements IEClientPacketListener {
        @Override
        public void ip_setWorld(ClientLevel world) {
            try {
                // The field is looked up on ClientPacketListener, because getDeclaredField on this
                // subclass finds only fields it declares itself.
                Field level = ClientPacketListener.class.getDeclaredField("level");
                level.setAccessible(true);
                level.set(this, world);
            } catch (ReflectiveOperationException e) {
                // A lookup failure ends the test at once rather than leaving the old level in
                // place.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A client in the overworld whose player is connected to the server's player. The caller disconnects the returned end. */
    public static ClientEnd joinClient(ServerPlayer player) {
        // The single client instance is reused, so the level and player set here replace any left
        // by an earlier test.
        Minecraft client = Minecraft.getInstance();
        // The level must be set before the player is made, because the player is created in
        // client.level.
        client.setLevel(new ClientLevel(Level.OVERWORLD, 8, client.levelRenderer));
        client.player = new MovableLocalPlayer(client.level);
        ClientEnd clientEnd = new ClientEnd();
        NetworkRegistry.connect(new ServerGamePacketListener() { }, player, clientEnd, client.player);
        return clientEnd;
    }

    /** Sends the server's chunk holding pos to the client level, as the chunk packet does. */
    public static void sendChunk(ServerLevel from, BlockPos pos, ClientLevel to) {
        ChunkPos chunk = new ChunkPos(pos);
        // The chunk goes through a real chunk packet, so the client reads exactly the data that
        // packet carries.
        ClientboundLevelChunkPacketData data = new ClientboundLevelChunkWithLightPacket(from.getChunkAt(pos)).getChunkData();
        // Chunk coordinates come from pos: for example, block (0, 80, -2) lies in chunk (0, -1).
        to.getChunkSource().replaceWithPacketData(chunk.x, chunk.z, data.getReadBuffer(), data.getHeightmaps(),
            data.getBlockEntitiesTagsConsumer(chunk.x, chunk.z));
    }

    /** Calls a mixin's handler as the game does once the mixin is applied. */
    public static Object handler(Object mixin, Class<?> type, String name, Object... args) {
        // The first declared method with that name is taken, private ones included; overloads are
        // not told apart and inherited methods are not searched.
        Method method = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            // For a static handler the mixin argument is ignored and may be null. Anything the
            // handler throws arrives wrapped in IllegalStateException.
            return method.invoke(mixin, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A vertical two-by-three portal facing +z whose centre is at the origin, to the nether. */
    public static Portal portal(ServerLevel level, Vec3 origin, Vec3 destination) {
        Portal portal = Portal.ENTITY_TYPE.create(level);
        portal.setOriginPos(origin);
        // Width 2 along x and height 3 along y; the normal is x cross y, which is +z.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
        portal.setDestination(Level.NETHER, destination);
        // The portal is added only to the given level; nothing is placed at the destination.
        level.addFreshEntity(portal);
        return portal;
    }

    /** A plain mob-like entity for crossing portals. */
    public static class Walker extends Entity {
        /**
         * A box of 0.6 by 1.8, the same size as a player's.
         */
        public static final EntityType<Walker> TYPE = EntityType.Builder.of(Walker::new, MobCategory.MISC).sized(0.6F, 1.8F).build("test:walker");

        public Walker(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public void tick() {
            super.tick();
            // Each tick the position advances by exactly the delta movement, with no collision or
            // drag applied here.
            setPos(position().add(getDeltaMovement()));
        }

        @Override
        protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        }

        @Override
        protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        }
    }
}
