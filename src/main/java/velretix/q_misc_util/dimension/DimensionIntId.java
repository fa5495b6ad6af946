package velretix.q_misc_util.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Small integer ids for dimensions, so packets can name a dimension in a VarInt. The server numbers its levels
 * (overworld 0, nether 1, end 2, then the others by name; a level added later gets the next free id, and ids never
 * change while the server runs) and sends the map to each client ({@code MiscNetworking.DimIdSyncPacket}); the client
 * reads ids with the map it last received.
 */
public final class DimensionIntId {
    /**
     * The map is weakly keyed, so a stopped server's map can go away. It is guarded by the
     * synchronized getServerMap.
     */
    private static final Map<MinecraftServer, DimIntIdMap> SERVER_MAPS = new WeakHashMap<>();
    
    /**
     * The field is volatile so every thread sees the map last set by the payload handler.
     */
    private static volatile DimIntIdMap clientMap = new DimIntIdMap();
    
    private DimensionIntId() {
    }
    
    /** The server's map, with every level the server has now. */
    public static synchronized DimIntIdMap getServerMap(MinecraftServer server) {
        // A server's map is kept and only grows. An id stays taken even if its level is no longer
        // there.
        DimIntIdMap map = SERVER_MAPS.computeIfAbsent(server, s -> new DimIntIdMap());
        List<ResourceKey<Level>> keys = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            keys.add(level.dimension());
        }
        // This gives overworld, nether and end first, then the rest by location. For example,
        // overworld, nether, end and "a:x" get 0, 1, 2, 3; an "a:b" added later gets 4.
        keys.sort(Comparator.comparingInt(DimensionIntId::vanillaOrder).thenComparing(key -> key.location()));
        for (ResourceKey<Level> key : keys) {
            if (!map.containsDimension(key)) {
                map.add(map.nextFreeId(), key);
            }
        }
        return map;
    }
    
    private static int vanillaOrder(ResourceKey<Level> key) {
        if (key == Level.OVERWORLD) {
            return 0;
        }
        if (key == Level.NETHER) {
            return 1;
        }
        return key == Level.END ? 2 : 3;
    }
    
    /** The map the client last received from the server (empty before that). */
    public static DimIntIdMap getClientMap() {
        return clientMap;
    }
    
    public static void setClientMap(DimIntIdMap map) {
        clientMap = map;
    }
    
    /** Dimension keys by id, and back. */
    public static final class DimIntIdMap {
        private final Map<Integer, ResourceKey<Level>> byId = new LinkedHashMap<>();
        private final Map<ResourceKey<Level>, Integer> byDimension = new LinkedHashMap<>();
        
        public synchronized void add(int id, ResourceKey<Level> dimension) {
            ResourceKey<Level> previous = byId.get(id);
            // Adding the same pair again is allowed; a different key for an id already in use
            // throws.
            if (previous != null && previous != dimension) {
                throw new IllegalArgumentException("Id " + id + " is " + previous.location() + " already, not " + dimension.location());
            }
            byId.put(id, dimension);
            byDimension.put(dimension, id);
        }
        
        public synchronized boolean containsDimension(ResourceKey<Level> dimension) {
            return byDimension.containsKey(dimension);
        }
        
        public synchronized int toIntegerId(ResourceKey<Level> dimension) {
            Integer id = byDimension.get(dimension);
            if (id == null) {
                throw new IllegalArgumentException("No integer id for dimension " + dimension.location());
            }
            return id;
        }
        
        public synchronized @Nullable ResourceKey<Level> fromIntegerIdNullable(int id) {
            return byId.get(id);
        }
        
        public synchronized Map<Integer, ResourceKey<Level>> asMap() {
            // This returns a copy, so it can be compared against the map's later state.
            return Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        }
        
        /**
         * Returns the lowest unused id. Every caller holds the DimensionIntId class lock.
         */
        private int nextFreeId() {
            int id = 0;
            while (byId.containsKey(id)) {
                id++;
            }
            return id;
        }
        
        public synchronized void write(FriendlyByteBuf buf) {
            // Entries are written in insertion order and read back with add in that order, so the
            // client's map iterates the same way.
            buf.writeVarInt(byId.size());
            byId.forEach((id, dimension) -> {
                buf.writeVarInt(id);
                buf.writeResourceKey(dimension);
            });
        }
        
        public static DimIntIdMap read(FriendlyByteBuf buf) {
            DimIntIdMap map = new DimIntIdMap();
            int size = buf.readVarInt();
            for (int i = 0; i < size; i++) {
                int id = buf.readVarInt();
                // Data that gives one id to two different dimensions throws here.
                map.add(id, buf.readResourceKey(Registries.DIMENSION));
            }
            return map;
        }
        
        @Override
        public synchronized String toString() {
            return byId.toString();
        }
    }
}
