// Stand-in for the NeoForge loader and the game around this mod: the host example of the README.
// It plays NeoForge's part and no more: reads the jar's mods.toml, constructs the jar's @Mod
// classes with the arguments their constructors ask for, posts the mod-bus lifecycle events, then
// drives the game as a player would. One line of output per step.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class HostExample {
    private static final String MOD_ID = "ip_aeronautics";
    private static final Dist DIST = Dist.CLIENT;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args.length > 0 ? args[0] : "target/" + MOD_ID + "-1.0.0.jar");
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run");
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        step("game folder " + gameDir.toAbsolutePath());
        HostExample host = new HostExample();
        try (JarFile file = new JarFile(jar.toFile())) {
            host.readModsToml(file);
            host.constructMods(file);
        }
        host.postRegistrations();
        host.postLifecycleEvents();
        host.editConfigFromModList(gameDir);
        host.playShortGame();
        step("done");
    }

    static void step(String line) {
        System.out.println("[host] " + line);
    }

    private void readModsToml(JarFile jar) throws IOException {
        JarEntry entry = jar.getJarEntry("META-INF/neoforge.mods.toml");
        try (InputStream in = jar.getInputStream(entry)) {
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                String modId = mod.get("modId");
                containers.put(modId, new ModContainer(modId, IEventBus.create()));
            }
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            ModList.of(new ArrayList<>(containers.values()));
            step("mods.toml declares " + containers.keySet() + " with mixin configs "
                + mixins.stream().map(m -> m.<String>get("config")).toList());
        }
    }

    private void constructMods(JarFile jar) throws Exception {
        List<Class<?>> entries = new ArrayList<>();
        for (JarEntry entry : jar.stream().toList()) {
            String name = entry.getName();
            if (!name.endsWith(".class") || name.contains("-")) {
                continue;
            }
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                HostExample.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(DIST)) {
                entries.add(type);
            }
        }
        // Entries for every side are constructed before the side-only ones, as NeoForge does.
        entries.sort(Comparator.comparing((Class<?> type) -> type.getAnnotation(Mod.class).dist().length == 1));
        for (Class<?> type : entries) {
            ModContainer container = containers.get(type.getAnnotation(Mod.class).value());
            // Only the first public constructor is used, and its parameters are filled by type.
            // NeoForge instead rejects a @Mod class that has other than exactly one public
            // constructor. NeoForge also accepts an FMLModContainer parameter, which this loop
            // refuses.
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(parameter -> {
                if (parameter == IEventBus.class) {
                    return container.getEventBus();
                } else if (parameter == ModContainer.class) {
                    return container;
                } else if (parameter == Dist.class) {
                    return DIST;
                }
                throw new IllegalStateException("@Mod constructor asks for " + parameter);
            }).toArray();
            constructor.newInstance(arguments);
            step("constructed @Mod " + type.getName() + " with " + Arrays.stream(constructor.getParameterTypes())
                .map(Class::getSimpleName).toList());
        }
    }

    private void postRegistrations() {
        // RegisterEvent is posted only for the block and entity-type registries. NeoForge posts
        // one on each mod bus for every registry, so anything the mod registers elsewhere is never
        // asked for here.
        postOnModBuses(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        postOnModBuses(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
        step("registered blocks " + BuiltInRegistries.BLOCK.keySet() + " and entity types " + BuiltInRegistries.ENTITY_TYPE.keySet());
        RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        postOnModBuses(payloads);
        step("registered payloads " + payloads.getRegistrations().stream().map(r -> r.type().id()).toList());
    }

    private void postOnModBuses(Event event) {
        containers.values().forEach(container -> container.getEventBus().post(event));
    }

    private void postLifecycleEvents() {
        // NeoForge also posts InterModEnqueueEvent and InterModProcessEvent between client setup
        // and load complete. This host skips them, so any mod handlers for those two events never
        // run.
        for (Event event : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent(), new FMLLoadCompleteEvent())) {
            postOnModBuses(event);
            step("posted " + event.getClass().getSimpleName() + " on the mod buses");
        }
    }

    /** Opens the config screen from the mod list's Config button, flips one option and closes it. */
    private void editConfigFromModList(Path gameDir) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        ModListScreen modList = new ModListScreen(null);
        minecraft.setScreen(modList);
        if (!modList.displayModConfig(containers.get(MOD_ID))) {
            throw new IllegalStateException(MOD_ID + " offers no config screen");
        }
        OptionsSubScreen screen = (OptionsSubScreen) minecraft.screen;
        OptionsList list = (OptionsList) screen.children().get(0);
        List<AbstractWidget> widgets = list.children().stream().flatMap(entry -> entry.children().stream()).toList();
        step("opened config screen \"" + screen.getTitle().getString() + "\" with " + widgets.size() + " rows");

        String caption = I18n.get("text.autoconfig.immersive_portals.option.reducedPortalRendering");
        AbstractWidget option = widgets.stream().filter(w -> w.getMessage().getString().startsWith(caption + ":"))
            .findFirst().orElseThrow();
        String before = option.getMessage().getString();
        option.onClick(option.getX() + 1, option.getY() + 1);
        step("clicked \"" + before + "\", now \"" + option.getMessage().getString() + "\"");

        screen.onClose();
        Path file = FMLPaths.CONFIGDIR.get().resolve("immersive_portals.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        step("closed the screen, back on " + minecraft.screen.getClass().getSimpleName() + "; "
            + gameDir.toAbsolutePath().relativize(file) + " has reducedPortalRendering = " + saved.get("reducedPortalRendering"));
    }

    /**
     * A server with an overworld and a nether, a portal between them summoned in an obsidian frame, a mob walking
     * through it, a few client ticks and frames, then the server stopped.
     */
    private void playShortGame() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = server.createLevel(Level.OVERWORLD);
        ServerLevel nether = server.createLevel(Level.NETHER);
        step("server started with " + Arrays.asList(overworld.dimension().location(), nether.dimension().location()));

        // A two-by-three opening at x 0..1, y 64..66, z 0, framed with obsidian.
        for (int x = -1; x <= 2; x++) {
            for (int y = 63; y <= 67; y++) {
                boolean frame = x == -1 || x == 2 || y == 63 || y == 67;
                boolean corner = (x == -1 || x == 2) && (y == 63 || y == 67);
                if (frame && !corner) {
                    overworld.setBlockAndUpdate(new BlockPos(x, y, 0), Blocks.OBSIDIAN.defaultBlockState());
                }
            }
        }
        CompoundTag portalTag = new CompoundTag();
        portalTag.putDouble("X", 1);
        portalTag.putDouble("Y", 65.5);
        portalTag.putDouble("Z", 0.5);
        putVec(portalTag, "axisW", 1, 0, 0);
        putVec(portalTag, "axisH", 0, 1, 0);
        portalTag.putDouble("width", 2);
        portalTag.putDouble("height", 3);
        portalTag.putString("dimensionTo", nether.dimension().location().toString());
        putVec(portalTag, "destination", 1, 70.5, 0.5);
        Entity portal = summon(overworld, ResourceLocation.fromNamespaceAndPath(MOD_ID, "portal"), portalTag);
        step("summoned " + portal);

        Traveller traveller = new Traveller(overworld);
        traveller.setPos(1, 64, 2);
        traveller.setDeltaMovement(new Vec3(0, 0, -0.25));
        overworld.addFreshEntity(traveller);
        step("a traveller walks towards the portal from " + traveller.position());

        for (int tick = 1; tick <= 20; tick++) {
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(0));
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(0));
        }
        long placeholders = 0;
        Block placeholder = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "portal_placeholder"));
        for (int x = 0; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                placeholders += overworld.getBlockState(new BlockPos(x, y, 0)).getBlock() == placeholder ? 1 : 0;
            }
        }
        step("ticked the server, client and frames 20 times: the opening holds " + placeholders + " portal placeholder blocks");
        List<Entity> arrived = new ArrayList<>();
        nether.getAllEntities().forEach(arrived::add);
        step("the traveller " + (traveller.isRemoved() ? "left" : "is still in") + " the overworld; the nether holds "
            + arrived.stream().map(e -> e.getClass().getSimpleName() + " at " + e.position()).toList());

        server.stopServer();
        step("server stopped");
    }

    private static void putVec(CompoundTag tag, String key, double x, double y, double z) {
        tag.putDouble(key + "X", x);
        tag.putDouble(key + "Y", y);
        tag.putDouble(key + "Z", z);
    }

    /** The /summon command: an entity of a registered type, loaded from the tag and added to the level. */
    private static Entity summon(ServerLevel level, ResourceLocation type, CompoundTag tag) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(type).create(level);
        entity.load(tag);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A mob of the game's that walks straight on. */
    static class Traveller extends Entity {
        static final EntityType<Traveller> TYPE = EntityType.Builder.<Traveller>of(Traveller::new, MobCategory.MISC)
            .sized(0.9F, 0.9F).build("minecraft:pig");

        Traveller(EntityType<?> type, Level level) {
            super(type, level);
        }

        Traveller(Level level) {
            this(TYPE, level);
        }

        @Override
        public void tick() {
            super.tick();
            setPos(position().add(getDeltaMovement()));
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
        }
    }
}
