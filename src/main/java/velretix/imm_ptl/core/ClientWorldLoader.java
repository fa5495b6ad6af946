package velretix.imm_ptl.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import de.dravetra.imm_ptl.events.ClientCleanupEvent;
import de.dravetra.imm_ptl.events.ClientExitEvent;

import velretix.imm_ptl.core.mixin.client.sync.IEClientPacketListener;

/**
 * The client's levels, one per dimension, each with its own level renderer: the player's own level and the others
 * that portals look into. A packet for another dimension is handled with {@link Minecraft#level}, and the level of
 * the client's connection that the game's handlers write into, switched to that dimension's level
 * ({@link #withSwitchedWorld}).
 */
public class ClientWorldLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** The level renderer of each client level; the player's own level has the client's main renderer. */
    public static final Map<ResourceKey<Level>, LevelRenderer> WORLD_RENDERER_MAP = new LinkedHashMap<>();
    
    /**
     * Insertion order puts the player's first level ahead of the ones created later, and ticking
     * and cleanup go in that order.
     */
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new LinkedHashMap<>();
    
    /**
     * True from registering the player's level until cleanUp; every lookup registers it lazily
     * first.
     */
    private static boolean isInitialized = false;
    private static boolean isWorldSwitched = false;
    /** How far each level created here sees, in chunks. */
    private static final int VIEW_DISTANCE = 8;
    
    /** Listens for the client's login and logout, and ticks the levels other than the player's after each client tick. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> initializeFromClient());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> cleanUp());
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tickRemoteWorlds());
    }
    
    public static boolean getIsInitialized() {
        return isInitialized;
    }
    
    /** Whether a task runs now with {@link Minecraft#level} switched to a level that may not be the player's. */
    public static boolean getIsWorldSwitched() {
        return isWorldSwitched;
    }
    
    /** The client levels there are, a copy (empty before the client joined a world). */
    public static Collection<ClientLevel> getClientWorlds() {
        initializeFromClient();
        return List.copyOf(CLIENT_WORLD_MAP.values());
    }
    
    /** The client level of the dimension, or null when the client has none for it. */
    public static @Nullable ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        initializeFromClient();
        return CLIENT_WORLD_MAP.get(dimension);
    }
    
    /** The client level of the dimension, created (with its own level renderer) when the client has none yet. */
    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        initializeFromClient();
        // Before login no player level is registered, and a secondary level made now would be
        // dropped only by a cleanUp that never comes.
        if (!isInitialized) {
            throw new IllegalStateException("The client is in no world; no client level for " + dimension.location());
        }
        ClientLevel world = CLIENT_WORLD_MAP.get(dimension);
        if (world == null) {
            world = createSecondaryWorld(dimension);
        }
        return world;
    }
    
    /** The level renderer of the dimension's client level, the level being created when needed. */
    public static LevelRenderer getWorldRenderer(ResourceKey<Level> dimension) {
        // getWorld puts a renderer into the map for any level it creates, so this get never
        // returns null.
        getWorld(dimension);
        return WORLD_RENDERER_MAP.get(dimension);
    }
    
    /** Runs the task with {@link Minecraft#level} switched to the dimension's client level, then switches back. */
    public static void withSwitchedWorld(ResourceKey<Level> dimension, Runnable task) {
        withSwitchedWorld(getWorld(dimension), () -> {
            task.run();
            return null;
        });
    }
    
    /**
     * Runs the task with {@link Minecraft#level} and the connection's level switched to the level, then switches back;
     * returns its result.
     */
    public static <T> T withSwitchedWorld(ClientLevel world, Supplier<T> task) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel originalWorld = client.level;
        // Saved and restored rather than reset to false, so a nested switch leaves the flag set
        // while the outer task still runs.
        boolean originalSwitched = isWorldSwitched;
        // Both the game's level and the connection's level are switched, so packet handlers and
        // game code write into the same level.
        client.level = world;
        setConnectionWorld(world);
        isWorldSwitched = true;
        try {
            return task.get();
        }
        finally {
            // a task may have dropped the client's levels (a disconnect); then there is nothing to switch back to
            client.level = isInitialized || originalWorld == null ? originalWorld : null;
            // The connection follows whatever level was restored, null included.
            setConnectionWorld(client.level);
            isWorldSwitched = originalSwitched;
        }
    }
    
    /**
     * Moves the client's main level to the dimension (the player crossed a portal): {@link Minecraft#level} and the
     * connection's level become that level, and the main renderer and the destination's renderer swap their levels,
     * so that the main renderer always draws the player's level.
     */
    public static void switchMainWorld(ResourceKey<Level> dimension) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel from = client.level;
        ClientLevel to = getWorld(dimension);
        // Without a main level there is nothing to swap; moving to the level already shown needs
        // no change.
        if (from == to || from == null) {
            return;
        }
        LevelRenderer mainRenderer = client.levelRenderer;
        LevelRenderer otherRenderer = WORLD_RENDERER_MAP.get(dimension);
        // The main renderer must stay the client's: the two renderers swap levels, and the map is
        // updated so each dimension keeps the renderer that holds its level.
        otherRenderer.setLevel(from);
        mainRenderer.setLevel(to);
        WORLD_RENDERER_MAP.put(from.dimension(), otherRenderer);
        WORLD_RENDERER_MAP.put(dimension, mainRenderer);
        client.level = to;
        setConnectionWorld(to);
        // Particles from now on are spawned into the player's new level.
        client.particleEngine.setLevel(to);
    }
    
    /** The client's connection, when there is one, handles packets into the level. */
    private static void setConnectionWorld(@Nullable ClientLevel world) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            ((IEClientPacketListener) connection).ip_setWorld(world);
        }
    }
    
    /** Registers the player's own level once the client is in a world. */
    private static void initializeFromClient() {
        Minecraft client = Minecraft.getInstance();
        // During a switch client.level may be another dimension's level; registering it would pair
        // it with the main renderer.
        if (isInitialized || client.level == null || isWorldSwitched) {
            return;
        }
        ClientLevel world = client.level;
        CLIENT_WORLD_MAP.put(world.dimension(), world);
        WORLD_RENDERER_MAP.put(world.dimension(), client.levelRenderer);
        isInitialized = true;
    }
    
    private static ClientLevel createSecondaryWorld(ResourceKey<Level> dimension) {
        LevelRenderer renderer = new LevelRenderer(Minecraft.getInstance());
        ClientLevel world = new ClientLevel(dimension, VIEW_DISTANCE, renderer);
        renderer.setLevel(world);
        CLIENT_WORLD_MAP.put(dimension, world);
        WORLD_RENDERER_MAP.put(dimension, renderer);
        LOGGER.info("Client level created for {}", dimension.location());
        return world;
    }
    
    /** Ticks the entities of each client level other than the player's (the game ticks the player's own). */
    private static void tickRemoteWorlds() {
        Minecraft client = Minecraft.getInstance();
        if (!isInitialized || client.level == null) {
            return;
        }
        // Loops over a copy, so a level created, or the maps cleared, by a tick does not break the
        // loop.
        for (ClientLevel world : new ArrayList<>(CLIENT_WORLD_MAP.values())) {
            // The game ticks the player's own level already; ticking it here would tick it twice.
            if (world != client.level) {
                withSwitchedWorld(world, () -> {
                    world.tickEntities();
                    return null;
                });
            }
        }
    }
    
    /**
     * Drops every client level but leaves the client's own level object to the game; posts {@link ClientCleanupEvent}
     * first, so that listeners can still look at the levels. Does nothing when there are none.
     */
    public static void cleanUp() {
        if (!isInitialized) {
            return;
        }
        // Posted before anything is closed or cleared, so listeners still find every level and
        // renderer.
        NeoForge.EVENT_BUS.post(new ClientCleanupEvent());
        Minecraft client = Minecraft.getInstance();
        for (Map.Entry<ResourceKey<Level>, LevelRenderer> entry : WORLD_RENDERER_MAP.entrySet()) {
            // The main renderer is the game's own and is used again for the next world; only the
            // renderers made here are closed.
            if (entry.getValue() != client.levelRenderer) {
                entry.getValue().close();
            }
        }
        CLIENT_WORLD_MAP.clear();
        WORLD_RENDERER_MAP.clear();
        isInitialized = false;
        // Cleared as well, since initializeFromClient registers nothing while this is true.
        isWorldSwitched = false;
        LOGGER.info("Client levels dropped");
    }
    
    /** The client exits: its levels are dropped, then {@link ClientExitEvent} is posted. */
    public static void onClientExit() {
        // Levels are dropped first, so exit listeners find no client levels left.
        cleanUp();
        NeoForge.EVENT_BUS.post(new ClientExitEvent());
    }
}
