package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import de.dravetra.imm_ptl.events.ClientCleanupEvent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.IPDynLightsSuppression;
import velretix.imm_ptl.core.compat.IPSodiumDynamicLightsExt;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

/**
 * Dynamic lights for the lamps of ships straddling a portal:
 * <ul>
 *   <li>lamps on the far side of a portal get a {@link StraddleLight} in the portal's
 *       destination level, at the lamp's position seen through the portal;</li>
 *   <li>when the ship is in the player's level, Create Dynamic Lights already lights it;
 *       its sources for far-side lamps are then put into
 *       {@link IPDynLightsSuppression#suppressed};</li>
 *   <li>in other levels, lamps on no far side get a {@link StraddleLight} in the ship's
 *       own level.</li>
 * </ul>
 * Only blocks that emit light are scanned. Create Dynamic Lights' client config decides
 * whether this runs, the scan interval and the number of lamps.
 */
public final class IPStraddleDynLights {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One light: a ship's lamp seen through one portal, or, with a null portal, on the
     * ship's own side.
     */
    private record LampKey(UUID ship, ResourceKey<Level> shipDim, UUID portal, long plotPos) {
    }

    /** A ship is scanned once, however many portals see it. */
    private record ShipKey(UUID ship, ResourceKey<Level> shipDim) {
    }

    private static final Map<LampKey, StraddleLight> LIGHTS = new HashMap<>();
    private static final Map<ShipKey, ShipLamps> SCANS = new HashMap<>();

    private static final class ShipLamps {
        long scannedAt;
        List<Lamp> lamps = List.of();
    }

    private record Lamp(BlockPos plotPos, int emission) {
    }

    private static boolean loggedFirst;

    private IPStraddleDynLights() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> clear());
    }

    private static void clear() {
        for (StraddleLight light : LIGHTS.values()) {
            light.remove();
        }
        LIGHTS.clear();
        SCANS.clear();
        IPDynLightsSuppression.suppressed = Set.of();
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || SodiumDynamicLights.get() == null) {
            return;
        }
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessions();
        if (sessions.isEmpty()) {
            if (!LIGHTS.isEmpty() || !IPDynLightsSuppression.suppressed.isEmpty()) {
                clear();
            }
            return;
        }
        CdlConfig config = CdlConfig.read();
        if (config == null || !config.enabled) {
            // disabled or unreadable config: drop all lights and the suppression
            if (!LIGHTS.isEmpty() || !IPDynLightsSuppression.suppressed.isEmpty()) {
                clear();
            }
            return;
        }
        Map<ShipKey, List<IPStraddleClientSessions.Session>> byShip = new HashMap<>();
        for (IPStraddleClientSessions.Session session : sessions) {
            byShip.computeIfAbsent(new ShipKey(session.ship(), session.shipDim()), k -> new ArrayList<>())
                .add(session);
        }
        Set<LampKey> seen = new HashSet<>();
        Map<ClientSubLevel, Set<BlockPos>> farLampsOfPlayerLevelShips = new IdentityHashMap<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<ShipKey, List<IPStraddleClientSessions.Session>> entry : byShip.entrySet()) {
            ShipKey shipKey = entry.getKey();
            ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(shipKey.shipDim());
            SubLevelContainer container =
                shipLevel == null ? null : SubLevelContainer.getContainer(shipLevel);
            ClientSubLevel ship = container == null ? null
                : container.getSubLevel(shipKey.ship()) instanceof ClientSubLevel sl ? sl : null;
            if (ship == null || ship.isRemoved()) {
                continue;
            }
            ShipLamps scan = SCANS.computeIfAbsent(shipKey, k -> new ShipLamps());
            // Scans are throttled per ship: a new ship starts with scannedAt 0, so its first tick
            // always scans. With a 1000 ms interval, a ship scanned at t=5000 is next rescanned on
            // the first tick at or after t=6000.
            if (now - scan.scannedAt >= config.scanIntervalMs) {
                scan.scannedAt = now;
                scan.lamps = scanLamps(ship, config);
            }
            List<Lamp> lamps = scan.lamps;
            if (lamps.isEmpty()) {
                continue;
            }
            // Create Dynamic Lights lights ships only in the player's level; there its
            // far-side sources get suppressed, elsewhere the near-side lamps get own lights
            boolean createDynLightsCoversShip = shipLevel == mc.level;
            Pose3dc pose = ship.logicalPose();
            for (Lamp lamp : lamps) {
                Vec3 pos = pose.transformPosition(Vec3.atCenterOf(lamp.plotPos()));
                int luminance = config.luminance(lamp.emission());
                boolean far = false;
                for (IPStraddleClientSessions.Session session : entry.getValue()) {
                    // The sign of the normal's dot product with the offset from the portal origin
                    // says which side the lamp is on. A lamp exactly on the plane counts as near
                    // side, so it never gets a light through the portal.
                    if (session.normal().dot(pos.subtract(session.origin())) <= 0) {
                        continue; // the lamp is on the near side of this portal
                    }
                    far = true;
                    ClientLevel dest = ClientWorldLoader.getOptionalWorld(session.destDim());
                    // The lamp still counts as far even when the destination level isn't loaded.
                    // That keeps it out of the near-side lights, and it stays suppressed in the
                    // player's level.
                    if (dest == null) {
                        continue;
                    }
                    // The key includes the portal, so a lamp seen through two portals gets two
                    // separate lights, one per destination.
                    LampKey key = new LampKey(
                        shipKey.ship(), shipKey.shipDim(), session.portal(), lamp.plotPos().asLong()
                    );
                    seen.add(key);
                    put(key, dest, session.isometry().mapPoint(pos), luminance);
                }
                if (far && createDynLightsCoversShip) {
                    farLampsOfPlayerLevelShips.computeIfAbsent(ship, s -> new HashSet<>())
                        .add(lamp.plotPos());
                }
                // a lamp on no far side, in a level Create Dynamic Lights doesn't cover,
                // is lit in the ship's own level
                if (!far && !createDynLightsCoversShip) {
                    LampKey key = new LampKey(
                        shipKey.ship(), shipKey.shipDim(), null, lamp.plotPos().asLong()
                    );
                    seen.add(key);
                    put(key, shipLevel, pos, luminance);
                }
            }
        }
        // Any light not refreshed this tick is removed and disabled. This covers lamps that moved
        // to the other side, ships that left, and portals that closed.
        LIGHTS.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().remove();
            return true;
        });
        // Scan caches are kept only for ships that still have a session. A ship that comes back is
        // then rescanned at once.
        SCANS.keySet().retainAll(byShip.keySet());
        // This is reassigned every tick, not mutated, so readers of the set never see it half
        // built. It becomes empty once no player-level ship has far-side lamps.
        IPDynLightsSuppression.suppressed = findCreateDynLightsSources(farLampsOfPlayerLevelShips);
    }

    private static void put(LampKey key, ClientLevel level, Vec3 pos, int luminance) {
        StraddleLight light = LIGHTS.get(key);
        // A light is bound to one level for its whole life. If a key now maps to another level,
        // the old light is disabled and a new one is made, never moved.
        if (light == null || light.level != level) {
            if (light != null) {
                light.remove();
            }
            light = new StraddleLight(level);
            LIGHTS.put(key, light);
            // This logs only the first light created in the session. A later clear() does not
            // reset the flag.
            if (!loggedFirst) {
                loggedFirst = true;
                LOGGER.info(
                    "[IPStraddleDynLights] lighting a straddling ship's lamps on both sides (first: ship {} lamp in {} at {})",
                    key.ship(), level.dimension().location(), pos
                );
            }
        }
        light.set(pos, luminance);
    }

    private static List<Lamp> scanLamps(ClientSubLevel ship, CdlConfig config) {
        // only loaded plot chunks; stops at the configured number of sources
        List<Lamp> lamps = new ArrayList<>();
        // Scan order follows the loaded chunks and sections. When maxSources is reached, the lamps
        // that come later are dropped, so which lamps get lit depends on that order.
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }
            ChunkPos chunkPos = chunk.getPos();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                if (section == null || section.hasOnlyAir()) {
                    continue;
                }
                // Section index to block Y: a section at section Y -4 has base Y -64, so ly 0..15
                // gives block Y -64..-49.
                int sectionBaseY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int lx = 0; lx < 16; lx++) {
                    for (int ly = 0; ly < 16; ly++) {
                        for (int lz = 0; lz < 16; lz++) {
                            int emission = section.getBlockState(lx, ly, lz).getLightEmission();
                            // emissionLowerLimit is inclusive. With a limit of 0, every block in
                            // non-empty sections is kept, up to maxSources.
                            if (emission >= config.emissionLowerLimit) {
                                lamps.add(new Lamp(
                                    new BlockPos(
                                        chunkPos.getMinBlockX() + lx,
                                        sectionBaseY + ly,
                                        chunkPos.getMinBlockZ() + lz
                                    ),
                                    emission
                                ));
                                // The cap is checked after adding, so the list never exceeds
                                // maxSources. Note that a maxSources of 0 still returns one lamp.
                                if (lamps.size() >= config.maxSources) {
                                    return lamps;
                                }
                            }
                        }
                    }
                }
            }
        }
        return lamps;
    }

    /**
     * Create Dynamic Lights' ship sources for the given far-side lamps of ships in the
     * player's level, so that they can be suppressed. Empty if those sources can't be read.
     */
    private static Set<Object> findCreateDynLightsSources(Map<ClientSubLevel, Set<BlockPos>> lamps) {
        if (lamps.isEmpty() || !CdlSourceFields.available()) {
            return Set.of();
        }
        Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
        ((IPSodiumDynamicLightsExt) SodiumDynamicLights.get()).ip_forEachSource(source -> {
            // This is an exact class match, not instanceof, so subclasses of the ship source are
            // never suppressed.
            if (source.getClass() != CdlSourceFields.sourceClass) {
                return; // only Create Dynamic Lights' ship sources
            }
            Object ship = CdlSourceFields.ship(source);
            // The map is keyed by identity, so the source's ship field has to be the very same
            // ClientSubLevel object the scan used.
            Set<BlockPos> farLamps = ship == null ? null : lamps.get(ship);
            if (farLamps != null && farLamps.contains(CdlSourceFields.plotPos(source))) {
                found.add(source);
            }
        });
        // The returned set is identity based, so suppression matches the exact source objects and
        // not their equals().
        return found.isEmpty() ? Set.of() : Collections.unmodifiableSet(found);
    }

    /**
     * A Sodium Dynamic Lights source for one lamp in a given level. It rebuilds the sections
     * it lights in that level's own renderer whenever it moves or changes luminance.
     */
    private static final class StraddleLight implements DynamicLightSource {

        final ClientLevel level;
        /**
         * Position and luminance are volatile because set() writes them on the tick, while Sodium
         * Dynamic Lights may read them from another thread.
         */
        private volatile double x;
        private volatile double y;
        private volatile double z;
        private volatile int luminance;
        private boolean removed;

        /**
         * A NaN previousX marks a light that has never been updated, so the first update always
         * counts as changed.
         */
        private double previousX = Double.NaN;
        private double previousY;
        private double previousZ;
        private int previousLuminance;
        private LongOpenHashSet trackedSections = new LongOpenHashSet();

        StraddleLight(ClientLevel level) {
            this.level = level;
        }

        void set(Vec3 pos, int luminance) {
            this.x = pos.x;
            this.y = pos.y;
            this.z = pos.z;
            this.luminance = luminance;
            // Once removed, a light is never re-enabled, even if set() is called again.
            if (!removed && !sdl$isDynamicLightEnabled()) {
                sdl$setDynamicLightEnabled(true);
            }
        }

        void remove() {
            removed = true;
            // Luminance drops to 0 so the next update clears the sections the light had lit.
            luminance = 0;
            sdl$setDynamicLightEnabled(false);
        }

        @Override
        public double sdl$getDynamicLightX() {
            return x;
        }

        @Override
        public double sdl$getDynamicLightY() {
            return y;
        }

        @Override
        public double sdl$getDynamicLightZ() {
            return z;
        }

        @Override
        public Level sdl$getDynamicLightLevel() {
            return level;
        }

        @Override
        public void sdl$resetDynamicLight() {
            // After a reset, the next update sees a luminance change and rebuilds the sections, as
            // long as the light's luminance isn't 0.
            previousLuminance = 0;
        }

        @Override
        public int sdl$getLuminance() {
            return removed ? 0 : luminance;
        }

        @Override
        public void sdl$dynamicLightTick() {
        }

        @Override
        public boolean sdl$shouldUpdateDynamicLight() {
            return true;
        }

        @Override
        public boolean sodiumdynamiclights$updateDynamicLight(@NotNull LevelRenderer renderer) {
            // returns whether the coordinates or luminance changed, i.e. whether the
            // tracked chunks were rebuilt
            int currentLuminance = sdl$getLuminance();
            double cx = x;
            double cy = y;
            double cz = z;
            boolean changed = Double.isNaN(previousX)
                || Math.abs(cx - previousX) > 0.1
                || Math.abs(cy - previousY) > 0.1
                || Math.abs(cz - previousZ) > 0.1
                || currentLuminance != previousLuminance;
            if (!changed) {
                return false;
            }
            previousX = cx;
            previousY = cy;
            previousZ = cz;
            previousLuminance = currentLuminance;
            // the 2x2x2 sections nearest the light's block
            LongOpenHashSet sections = new LongOpenHashSet();
            // At luminance 0 the new set is empty, so only the old tracked sections get rebuilt,
            // which clears the light.
            if (currentLuminance > 0) {
                int bx = Mth.floor(cx);
                int by = Mth.floor(cy);
                int bz = Mth.floor(cz);
                int sx = SectionPos.blockToSectionCoord(bx);
                int sy = SectionPos.blockToSectionCoord(by);
                int sz = SectionPos.blockToSectionCoord(bz);
                // This picks the neighbour section on the side of the section's midpoint that the
                // block is on. For example, bx = 37 gives local x 5, below 8, so dx = -1 and the
                // sections at x 2 and 1 are used.
                int dx = (bx & 15) >= 8 ? 1 : -1;
                int dy = (by & 15) >= 8 ? 1 : -1;
                int dz = (bz & 15) >= 8 ? 1 : -1;
                // The bits of i choose which axes are offset: 0 is the light's own section and 7
                // is the diagonal neighbour, giving 8 distinct sections.
                for (int i = 0; i < 8; i++) {
                    sections.add(SectionPos.asLong(
                        sx + ((i & 1) != 0 ? dx : 0),
                        sy + ((i & 2) != 0 ? dy : 0),
                        sz + ((i & 4) != 0 ? dz : 0)
                    ));
                }
            }
            LevelRenderer own = ownRenderer();
            // Sections are rebuilt in the light's own level's renderer, not in the renderer passed
            // in, which may belong to another level. If the level has no renderer, nothing is
            // rebuilt, but the tracked sections are still replaced.
            if (own != null) {
                for (long section : sections) {
                    rebuild(own, section);
                }
                // also rebuild the sections only the old position lit
                for (long section : trackedSections) {
                    if (!sections.contains(section)) {
                        rebuild(own, section);
                    }
                }
            }
            trackedSections = sections;
            return true;
        }

        @Override
        public void sodiumdynamiclights$scheduleTrackedChunksRebuild(@NotNull LevelRenderer renderer) {
            // rebuild the last tracked sections in this light's own renderer
            LevelRenderer own = ownRenderer();
            if (own != null) {
                for (long section : trackedSections) {
                    rebuild(own, section);
                }
            }
        }

        /**
         * The renderer of this light's level: the main one for the player's level, otherwise
         * the one kept for that dimension, or null if the level isn't a loaded client world.
         */
        private LevelRenderer ownRenderer() {
            Minecraft mc = Minecraft.getInstance();
            if (level == mc.level) {
                return mc.levelRenderer;
            }
            return ClientWorldLoader.getIsInitialized()
                && ClientWorldLoader.getClientWorlds().contains(level)
                ? ClientWorldLoader.WORLD_RENDERER_MAP.get(level.dimension()) : null;
        }

        private static void rebuild(LevelRenderer renderer, long section) {
            SodiumDynamicLights.scheduleChunkRebuild(
                renderer, SectionPos.x(section), SectionPos.y(section), SectionPos.z(section)
            );
        }
    }

    /**
     * The enables and scan settings, read each tick from Create Dynamic Lights' client config
     * by reflection. Config fields are cached by name; after a failure nothing is read again.
     */
    private static final class CdlConfig {

        private static boolean failed;
        private static Object client;
        private static final Map<String, Field> FIELDS = new HashMap<>();

        boolean enabled;
        double luminanceMultiplier;
        int emissionLowerLimit;
        int maxSources;
        int scanIntervalMs;

        int luminance(int emission) {
            // The result is clamped to the 0..15 light range. For example, emission 15 with a
            // multiplier of 1.5 gives 22, clamped to 15. Emission 7 with 0.5 gives 3, since the
            // cast truncates.
            return Mth.clamp((int) (emission * luminanceMultiplier), 0, 15);
        }

        static CdlConfig read() {
            if (failed) {
                return null;
            }
            try {
                if (client == null) {
                    Class<?> configs = Class
                        .forName("top.leonx.dynlight.config.CreateDynLightAllConfigs");
                    client = configs.getMethod("client").invoke(null);
                    // A null client is not counted as a failure, so reading is tried again on the
                    // next tick.
                    if (client == null) {
                        return null;
                    }
                }
                CdlConfig config = new CdlConfig();
                // Both the Sodium and the Sable switch have to be on for straddle lights to run.
                config.enabled = (boolean) value("enableSodiumDynamicLight")
                    && (boolean) value("enableSableDynamicLight");
                config.luminanceMultiplier = ((Number) value("luminanceMultiplier")).doubleValue();
                config.emissionLowerLimit = ((Number) value("sableLightEmissionLowerLimit")).intValue();
                config.maxSources = ((Number) value("maxSableLightSources")).intValue();
                config.scanIntervalMs = ((Number) value("sableScanInterval")).intValue();
                return config;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Any failure, including a field of an unexpected type, turns config reading off
                // for the rest of the session. tick() then clears all lights every time it runs.
                failed = true;
                LOGGER.warn(
                    "[IPStraddleDynLights] cannot read Create Dynamic Lights' config; "
                        + "straddling ships' lamps light only their own side",
                    e
                );
                return null;
            }
        }

        /** The current value of the named config field, read through its {@code get()}. */
        private static Object value(String name) throws ReflectiveOperationException {
            Field field = FIELDS.get(name);
            if (field == null) {
                field = client.getClass().getField(name);
                FIELDS.put(name, field);
            }
            Object configValue = field.get(client);
            // Each config entry is read through its own get(), so the value is current on every
            // tick even though the field itself is cached.
            Method get = configValue.getClass().getMethod("get");
            return get.invoke(configValue);
        }
    }

    /**
     * Reflective reads of a Create Dynamic Lights ship source, looked up once: which ship a
     * source belongs to, and its lamp's plot position.
     */
    private static final class CdlSourceFields {
        static Class<?> sourceClass;
        private static Field subLevel;
        private static Field plotPos;
        private static boolean tried;

        static boolean available() {
            if (!tried) {
                // The lookup is attempted only once, whether it succeeds or fails.
                tried = true;
                try {
                    sourceClass =
                        Class.forName("top.leonx.dynlight.sodium.sable.SableDynLightSource");
                    subLevel = sourceClass.getDeclaredField("subLevel");
                    subLevel.setAccessible(true);
                    plotPos = sourceClass.getDeclaredField("plotPos");
                    plotPos.setAccessible(true);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    sourceClass = null;
                    LOGGER.warn(
                        "[IPStraddleDynLights] cannot read Create Dynamic Lights' ship lights; "
                            + "far-half lamps also light behind the portal",
                        e
                    );
                }
            }
            return sourceClass != null;
        }

        static Object ship(Object source) {
            try {
                return subLevel.get(source);
            } catch (IllegalAccessException e) {
                // If the field can't be read, null is returned and that source is simply not
                // suppressed.
                return null;
            }
        }

        static BlockPos plotPos(Object source) {
            try {
                return (BlockPos) plotPos.get(source);
            } catch (IllegalAccessException e) {
                return null;
            }
        }
    }
}
