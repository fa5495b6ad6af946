package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.mixin_create.IPLevelRendererSectionInvoker;
import velretix.imm_ptl.core.compat.ship_portals.IPShipMount;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Draws Create pipe end pieces (rim, rim connector and connection) at the far side of a portal
 * where a fluid pipe on the near side connects into a portal placeholder, but the placeholder on
 * the far side has no pipe connecting into it.
 * <p>
 * Stubs in world terrain are added to the section geometry through {@link AddSectionGeometryEvent};
 * the affected sections are marked dirty whenever the stub set changes. Stubs on ships (with Sable)
 * are drawn as Flywheel instances inside the ship's visual embedding.
 */
public final class IPCreatePortalPipeStubs {

    private static final int SCAN_TICKS = 10; // periodic rescan interval
    private static final int MAX_CELLS = 4096; // largest portal bound that is scanned
    private static final double PLANE_EPSILON = 1.0E-3; // distance to the portal plane for world cells
    private static final double SHIP_COS = 0.999; // minimal alignment of the portal normal with a block axis
    private static final double SHIP_PLANE = 0.05; // distance to the portal plane for ship cells

    private static final boolean SABLE = ModList.get().isLoaded("sable");

    private record Stub(BlockPos pos, Direction toward) {}

    private static int tick;
    private static boolean changed;
    private static boolean changedImportant;

    private IPCreatePortalPipeStubs() {}

    // Requests a rescan before the next frame. Only block entity or placeholder changes can alter
    // the pipe connections at a portal.
    public static void onBlockChanged(BlockState oldState, BlockState newState, int flags) {
        if (oldState.hasBlockEntity() || newState.hasBlockEntity() ||
            oldState.getBlock() == PortalPlaceholderBlock.instance ||
            newState.getBlock() == PortalPlaceholderBlock.instance
        ) {
            changed = true;
            // flag 8 requests an immediate section rebuild
            changedImportant |= (flags & 8) != 0;
        }
    }

    public static void onClientTick(IPGlobal.PostClientTickEvent event) {
        if (++tick % SCAN_TICKS == 0) {
            search(false);
        }
    }

    public static void onPreGameRender(IPGlobal.PreGameRenderEvent event) {
        if (changed) {
            search(changedImportant);
        }
    }

    // a stub on a ship; the embedding is filled in once the ship's visual embedding is found
    private record ShipStub(BlockPos pos, Direction toward, IPCreatePortalShafts.Frame ship,
        @Nullable VisualEmbedding embedding) {
    }

    // one Flywheel effect per client world for the stubs on ships
    private static final Map<ClientLevel, WeakReference<ShipStubs>> SHIP_EFFECTS = new WeakHashMap<>();

    private static final class ShipStubs implements Effect {
        private final ClientLevel level;
        // swapped whole by the scan, read by the visual each frame
        volatile List<ShipStub> stubs = List.of();
        // the manager this effect was queued to, kept weakly
        private WeakReference<VisualizationManagerImpl> manager = new WeakReference<>(null);

        ShipStubs(ClientLevel level) {
            this.level = level;
        }

        @Override
        public LevelAccessor level() {
            return level;
        }

        @Override
        public EffectVisual<?> visualize(VisualizationContext context, float partialTick) {
            return new ShipStubsVisual(this);
        }

        // Looks up the visualization manager of this effect's level, with Minecraft.level
        // temporarily set to that level, and queues the effect whenever the manager has changed.
        @Nullable
        VisualizationManagerImpl attach() {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel saved = mc.level;
            // Minecraft.level is restored in the finally block even when the lookup throws, so the
            // visible client world never stays switched to this effect's level.
            mc.level = level;
            VisualizationManagerImpl current;
            try {
                current = VisualizationManagerImpl.get(level);
            } finally {
                mc.level = saved;
            }
            // Queueing happens only when the manager differs from the one held, so the same
            // manager never gets the effect twice, while a newly created manager (for example
            // after a renderer reload) gets it again.
            if (current != null && current != manager.get()) {
                manager = new WeakReference<>(current);
                current.effects().queueAdd(this);
            }
            return current;
        }
    }

    private static final class ShipStubsVisual implements EffectVisual<ShipStubs>, SimpleDynamicVisual {
        private final ShipStubs effect;
        // the stub list the instances were last built from
        private List<ShipStub> shown = List.of();
        private final List<TransformedInstance> instances = new ArrayList<>();
        // the stub each instance belongs to, used for relighting
        private final List<ShipStub> owners = new ArrayList<>();
        private long litAt;

        ShipStubsVisual(ShipStubs effect) {
            this.effect = effect;
        }

        @Override
        public void beginFrame(DynamicVisual.Context frame) {
            List<ShipStub> now = effect.stubs;
            // The list is compared by identity: the scan assigns a new list only when the contents
            // differ, so an unchanged scan costs no rebuild here.
            if (now != shown) {
                rebuild(now);
            }
            long time = effect.level.getGameTime();
            // Math.abs also relights when game time goes backwards, for example after joining
            // another world with a smaller clock.
            if (Math.abs(time - litAt) >= LIGHT_TICKS) {
                litAt = time;
                for (int i = 0; i < instances.size(); i++) {
                    // owners runs parallel to instances, one entry per instance, so index i gives
                    // the block whose light the instance takes.
                    instances.get(i).light(LevelRenderer.getLightColor(effect.level, owners.get(i).pos())).setChanged();
                }
            }
        }

        private void rebuild(List<ShipStub> now) {
            // All earlier instances are dropped first; a rebuild never updates instances in place.
            delete();
            shown = now;
            for (ShipStub stub : now) {
                VisualEmbedding embedding = stub.embedding;
                // Stubs without an embedding are skipped; the scan only publishes stubs whose
                // embedding was found, so this guards the record's nullable field.
                if (embedding == null) {
                    continue;
                }
                // positions relative to the embedding's render origin
                Vec3i origin = embedding.renderOrigin();
                // Example: a stub at x 130 with render origin x 128 sits at local x 2.0.
                float x = stub.pos.getX() - origin.getX();
                float y = stub.pos.getY() - origin.getY();
                float z = stub.pos.getZ() - origin.getZ();
                Direction back = stub.toward.getOpposite();
                add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM, x, y, z);
                add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM_CONNECTOR, x, y, z);
                // the connection piece is shifted a quarter block back into the cell
                add(embedding, stub, FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION,
                    x + back.getStepX() * 4 / 16.0f, y + back.getStepY() * 4 / 16.0f,
                    z + back.getStepZ() * 4 / 16.0f);
            }
            // The new instances were just lit in add, so the relight timer restarts from now.
            litAt = effect.level.getGameTime();
        }

        private void add(VisualEmbedding embedding, ShipStub stub,
            FluidTransportBehaviour.AttachmentTypes.ComponentPartials part, float x, float y, float z) {
            TransformedInstance instance = embedding.instancerProvider()
                .instancer(InstanceTypes.TRANSFORMED, Models.partial(
                    AllPartialModels.PIPE_ATTACHMENTS.get(part).get(stub.toward))
                ).createInstance();
            instance.setIdentityTransform().translate(x, y, z);
            instance.light(LevelRenderer.getLightColor(effect.level, stub.pos));
            instance.setChanged();
            instances.add(instance);
            owners.add(stub);
        }

        @Override
        public void update(float partialTick) {
        }

        @Override
        public void delete() {
            for (TransformedInstance instance : instances) {
                // A failing delete must not keep the other instances alive, otherwise they would
                // stay drawn after the list is cleared.
                try {
                    instance.delete();
                } catch (RuntimeException ignored) {
                    // keep deleting the remaining instances
                }
            }
            instances.clear();
            owners.clear();
        }
    }

    private static final Map<ResourceKey<Level>, Map<Long, List<Stub>>> EMPTY = Map.of();

    // Replaced whole by the scan and read from the section compile threads:
    // dimension -> packed section position -> stubs in that section
    private static volatile Map<ResourceKey<Level>, Map<Long, List<Stub>>> stubs = EMPTY;

    private static void search(boolean important) {
        if (!ClientWorldLoader.getIsInitialized()) {
            return;
        }
        // The flags are cleared before the scan, so a block change reported while scanning leaves
        // changed set and triggers another scan before the next frame.
        changed = false;
        changedImportant = false;
        Map<ResourceKey<Level>, ClientLevel> worlds = new HashMap<>();
        for (ClientLevel client : ClientWorldLoader.getClientWorlds()) {
            worlds.put(client.dimension(), client);
        }
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> found = new HashMap<>();
        Map<ClientLevel, List<ShipStub>> onShips = new IdentityHashMap<>();
        for (ClientLevel client : worlds.values()) {
            for (Entity entity : client.entitiesForRendering()) {
                if (entity instanceof Portal portal) {
                    scan(client, portal, worlds, found, onShips);
                }
            }
        }
        // The new map is published before the sections are marked dirty, so a section that
        // recompiles because of the marking already reads the new stub set through
        // onAddSectionGeometry.
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> previous = stubs;
        stubs = found;
        // every section whose set changed, before or after: stale stubs die with their old set
        markChanged(previous, found, important);
        markChanged(found, previous, important);
        for (ClientLevel client : worlds.values()) {
            // Levels without ship stubs get an empty list, so an existing effect is emptied rather
            // than left with stale stubs.
            List<ShipStub> here = onShips.getOrDefault(client, List.of());
            WeakReference<ShipStubs> effectRef = SHIP_EFFECTS.get(client);
            ShipStubs effect = effectRef == null ? null : effectRef.get();
            if (effect == null) {
                if (here.isEmpty()) {
                    // Effects are kept per level in a WeakHashMap, so a client world that unloads
                    // does not stay reachable through its effect.
                    continue; // no effect is created until there is something to draw
                }
                effect = new ShipStubs(client);
                SHIP_EFFECTS.put(client, new WeakReference<>(effect));
            }
            VisualizationManagerImpl forClient = effect.attach();
            // only stubs whose ship has a visual embedding can be drawn
            List<ShipStub> drawn = new ArrayList<>(here.size());
            for (ShipStub stub : here) {
                VisualEmbedding embedding = forClient == null ? null
                    : IPCreateShaftShipsClient.embeddingOf(forClient, stub.ship());
                if (embedding != null) {
                    drawn.add(new ShipStub(stub.pos(), stub.toward(), stub.ship(), embedding));
                }
            }
            // swapped only when it differs, so the visual rebuilds only on real changes
            if (!effect.stubs.equals(drawn)) {
                // The published list is an unmodifiable copy; the visual reads it from another
                // place each frame and must not see later edits.
                effect.stubs = List.copyOf(drawn);
            }
        }
    }

    private static void scan(ClientLevel client, Portal portal, Map<ResourceKey<Level>, ClientLevel> worlds,
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> found, Map<ClientLevel, List<ShipStub>> onShips) {
        // only unscaled, teleportable portals
        if (portal.isRemoved() || !portal.isTeleportable() || Math.abs(portal.getScale() - 1.0) > 1.0E-6) {
            return;
        }
        IPShipMount mount = IPShipPortals.clusterMountOf(portal);
        AABB box = portal.getBoundingBox();
        // The bounds are shrunk by the plane epsilon so a flat portal box does not reach the
        // neighbouring block row through rounding.
        scanFrame(client, portal, null, box.deflate(PLANE_EPSILON), mount, worlds, found, onShips);
        if (SABLE && mount != null) {
            // also scan the cells of the carrier ship around the portal, in its local coordinates
            for (IPCreatePortalShafts.Frame frame : IPCreateShaftShips.shipsTouching(client, box.inflate(1.0))) {
                if (frame.ship().equals(mount.carrier())) {
                    scanFrame(client, portal, frame,
                        IPCreatePortalShafts.toLocalBounds(frame, box.inflate(0.5)), mount, worlds, found, onShips);
                }
            }
        }
    }

    // Scans the near side cells of a portal, in world coordinates when ship is null and in the
    // ship's local coordinates otherwise.
    private static void scanFrame(ClientLevel world, Portal portal,
        IPCreatePortalShafts.@Nullable Frame ship, AABB bounds, @Nullable IPShipMount mount,
        Map<ResourceKey<Level>, ClientLevel> worlds,
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> found, Map<ClientLevel, List<ShipStub>> onShips) {
        Vec3 normal = ship == null ? portal.getNormal()
            : ship.toLocalDirection(portal.getNormal()).normalize();
        Direction front = Direction.getNearest(normal.x, normal.y, normal.z);
        // With SHIP_COS at 0.999 the normal may deviate by about 2.6 degrees from the nearest
        // axis; more tilted portals have no cell face to attach a pipe to.
        if (Vec3.atLowerCornerOf(front.getNormal()).dot(normal) < SHIP_COS) {
            return; // the portal is not aligned with a block axis
        }
        ClientLevel farWorld = worlds.get(portal.getDestDim());
        if (farWorld == null) {
            return;
        }
        BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos max = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        // The product is taken in long to avoid int overflow on huge bounds. Example: 16 x 16 x 16
        // gives 4096 cells and is still scanned; one more layer is not.
        if ((long)(max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1)
            * (max.getZ() - min.getZ() + 1) > MAX_CELLS) {
            return; // too many cells to scan
        }
        // Ship cells get a wider plane tolerance because their centres pass through the ship's
        // transform and drift off the exact plane.
        double planeSlack = ship == null ? PLANE_EPSILON : SHIP_PLANE;
        Direction behind = front.getOpposite();
        // the rotation from the near side's coordinates to the far world
        Quaternionf toFarWorld = portal.getRotationD().toMcQuaternion();
        if (ship != null) {
            // For a ship cell the ship rotation is applied first, then the portal rotation, giving
            // the path from ship coordinates to the far world.
            toFarWorld.mul(ship.rotation());
        }
        for (BlockPos cell : BlockPos.betweenClosed(min, max)) {
            if (ship != null && !ship.holds(world, cell)) {
                continue;
            }
            Vec3 centre = Vec3.atCenterOf(cell);
            Vec3 worldCentre = ship == null ? centre : ship.toWorld(centre);
            if (Math.abs(portal.getDistanceToPlane(worldCentre)) > planeSlack) {
                continue; // not on the portal plane
            }
            if (!IPCreatePortalPipes.isPlaceholderFacing(world.getBlockState(cell), front)) {
                continue;
            }
            // a pipe in front of the placeholder must connect into it
            if (!opensTowards(world, cell.relative(front), behind)) {
                continue;
            }
            Vec3 farCentre = portal.transformPoint(worldCentre);
            // Unmounted portals and ship cells map directly into the far world; only a world cell
            // of a mounted portal needs the carrier ship on the far side.
            if (mount == null || ship != null) {
                stub(farWorld, null, farCentre, toFarWorld, behind, found, onShips);
                continue;
            }
            // a world cell of a mounted portal lands on the carrier ship on the far side
            if (SABLE) {
                for (IPCreatePortalShafts.Frame frame : IPCreateShaftShips.shipsTouching(farWorld,
                    AABB.ofSize(farCentre, 2, 2, 2))) {
                    if (frame.ship().equals(mount.carrier())
                        && stub(farWorld, frame, farCentre, toFarWorld, behind, found, onShips)) {
                        // The first carrier frame that holds the placeholder wins, so one cell
                        // never records more than one stub.
                        break;
                    }
                }
            }
        }
    }

    // Records a stub for the far cell if it is a placeholder facing back through the portal and no
    // pipe on the far side connects into it. Returns whether the far cell is such a placeholder.
    private static boolean stub(ClientLevel farWorld, IPCreatePortalShafts.@Nullable Frame ship,
        Vec3 farCentre, Quaternionf toFarWorld, Direction behind,
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> found, Map<ClientLevel, List<ShipStub>> onShips) {
        Vec3 local = ship == null ? farCentre : ship.toLocal(farCentre);
        BlockPos farCell = BlockPos.containing(local);
        if (ship != null && !ship.holds(farWorld, farCell)) {
            return false;
        }
        // the direction out of the far cell, snapped to the block axes
        Quaternionf toLocal = IPCreatePortalShaftHalves.snap(ship == null ? new Quaternionf(toFarWorld)
            : new Quaternionf(ship.rotation()).conjugate().mul(toFarWorld));
        Vector3f out = toLocal.transform(new Vector3f(behind.getStepX(), behind.getStepY(), behind.getStepZ()));
        Direction farOut = Direction.getNearest(out.x, out.y, out.z);
        if (!IPCreatePortalPipes.isPlaceholderFacing(farWorld.getBlockState(farCell), farOut)) {
            return false;
        }
        if (opensTowards(farWorld, farCell.relative(farOut), farOut.getOpposite())) {
            // Returning true here still counts the cell as found, so a caller looping over frames
            // stops even though no stub is recorded.
            return true; // the pipe continues on the far side, no stub needed
        }
        if (ship == null) {
            found.computeIfAbsent(farWorld.dimension(), d -> new HashMap<>())
                .computeIfAbsent(SectionPos.asLong(farCell), p -> new ArrayList<>())
                .add(new Stub(farCell.immutable(), farOut));
        } else {
            onShips.computeIfAbsent(farWorld, w -> new ArrayList<>())
                .add(new ShipStub(farCell.immutable(), farOut, ship, null));
        }
        return true;
    }

    // Whether a fluid pipe at pos can connect towards the given side.
    private static boolean opensTowards(ClientLevel world, BlockPos pos, Direction side) {
        var pipe = FluidPropagator.getPipe(world, pos);
        // Without a pipe at pos the answer is false, so empty or non-pipe cells never count as
        // connected.
        return pipe != null && pipe.canHaveFlowToward(world.getBlockState(pos), side);
    }

    // Marks every section of a whose stub list differs from the one in b dirty.
    private static void markChanged(Map<ResourceKey<Level>, Map<Long, List<Stub>>> a,
        Map<ResourceKey<Level>, Map<Long, List<Stub>>> b, boolean important) {
        for (Map.Entry<ResourceKey<Level>, Map<Long, List<Stub>>> dimension : a.entrySet()) {
            Map<Long, List<Stub>> other = b.getOrDefault(dimension.getKey(), Map.of());
            LevelRenderer renderer = null;
            for (Map.Entry<Long, List<Stub>> section : dimension.getValue().entrySet()) {
                if (Objects.equals(section.getValue(), other.get(section.getKey()))) {
                    continue;
                }
                if (renderer == null) {
                    // only dimensions with a loaded client world have a renderer
                    if (ClientWorldLoader.getClientWorlds().stream().noneMatch(w -> w.dimension() == dimension.getKey())) {
                        // Without a loaded client world for this dimension there is no renderer to
                        // mark, so the rest of that dimension is skipped.
                        break;
                    }
                    renderer = ClientWorldLoader.getWorldRenderer(dimension.getKey());
                }
                long packed = section.getKey();
                ((IPLevelRendererSectionInvoker)renderer).ip$setSectionDirty(
                    SectionPos.x(packed), SectionPos.y(packed), SectionPos.z(packed), important);
            }
        }
    }

    // Adds the stubs of a section to its geometry when the section compiles.
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        // stubs is read once into a local reference, so a concurrent swap by the scan cannot mix
        // two sets within one section.
        Map<Long, List<Stub>> sections = stubs.get(event.getLevel().dimension());
        List<Stub> here = sections == null ? null : sections.get(SectionPos.asLong(event.getSectionOrigin()));
        if (here == null) {
            return;
        }
        // The origin is copied because the renderer runs later, after the event's position may
        // have been reused.
        BlockPos origin = event.getSectionOrigin().immutable();
        event.addRenderer(context -> {
            for (Stub stub : here) {
                render(context, origin, stub);
            }
        });
    }

    private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos origin, Stub stub) {
        BlockAndTintGetter region = context.getRegion();
        BlockState pipe = AllBlocks.FLUID_PIPE.getDefaultState();
        int light = LevelRenderer.getLightColor(region, stub.pos);
        PoseStack poses = context.getPoseStack();
        poses.pushPose();
        // Section geometry is drawn relative to the section origin, so the stub is moved by its
        // offset inside the section.
        poses.translate(stub.pos.getX() - origin.getX(), stub.pos.getY() - origin.getY(), stub.pos.getZ() - origin.getZ());
        emit(context, region, poses, partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM, stub.toward),
            pipe, light, null, 0f);
        emit(context, region, poses, partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.RIM_CONNECTOR, stub.toward),
            pipe, light, null, 0f);
        // the connection piece is shifted a quarter block back into the cell
        emit(context, region, poses, partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION, stub.toward),
            pipe, light, stub.toward.getOpposite(), 0.25f);
        poses.popPose();
    }

    private static BakedModel partial(FluidTransportBehaviour.AttachmentTypes.ComponentPartials partial, Direction side) {
        // A missing part or side leads to a failure here.
        return AllPartialModels.PIPE_ATTACHMENTS.get(partial).get(side).get();
    }

    private static void emit(AddSectionGeometryEvent.SectionRenderingContext context, BlockAndTintGetter region,
        PoseStack poses, BakedModel model, BlockState state, int light, @Nullable Direction shift, float distance) {
        poses.pushPose();
        if (shift != null) {
            poses.translate(shift.getStepX() * distance, shift.getStepY() * distance, shift.getStepZ() * distance);
        }
        // The fluid pipe default state stands in as the model state because the placeholder itself
        // carries no pipe state.
        for (RenderType renderType : model.getRenderTypes(state, RANDOM, ModelData.EMPTY)) {
            VertexConsumer consumer = context.getOrCreateChunkBuffer(renderType);
            for (Direction side : SIDES) {
                for (BakedQuad quad : model.getQuads(state, side, RANDOM, ModelData.EMPTY, renderType)) {
                    // Shade comes from the region per quad direction, so stubs darken on their
                    // sides like regular blocks.
                    float shade = region.getShade(quad.getDirection(), quad.isShade());
                    consumer.putBulkData(poses.last(), quad, shade, shade, shade, 1, light, OverlayTexture.NO_OVERLAY);
                }
            }
        }
        poses.popPose();
    }

    private static final RandomSource RANDOM = RandomSource.create();
    private static final int LIGHT_TICKS = 10; // relight interval of the ship stubs
    // null first for the unculled quads, then every face
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP,
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
}
