/*
 * Tests Create trains on a track through a portal: a carriage's per-level records split into one
 * record per portal side, copies near the portal shift to close the gap, riders dismounting beyond
 * the plane are moved through, train controls follow the driver to another level, and Flywheel
 * vertex shaders get a clip plane. straddling builds the shared scene: an overworld portal leading
 * 100 blocks on along z, a track graph A–R–F–B whose R–F link is registered with
 * IPCreatePortalEdges, and a carriage with one bogey on each side. TestCarriage, Copy and Context
 * are Create classes with the mixin interfaces implemented by hand, and mixin handlers run through
 * TestGame.handler.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.handler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPControlsContextAccessor;
import velretix.imm_ptl.core.compat.mixin_create.MixinCarriageDimensionalEntity_TrainSides;
import velretix.imm_ptl.core.compat.mixin_create.MixinControlsServerHandler_FollowCarriage;
import velretix.imm_ptl.core.compat.mixin_create.MixinFlywheelCompilation_PortalClipSource;
import velretix.imm_ptl.core.compat.mixin_create.MixinTrackEdge_SameDimensionPortals;
import velretix.imm_ptl.core.portal.Portal;

/** Create trains through portals: a carriage's copies per side, riders, controls, and the Flywheel clip plane. */
class CreatePortalTrainsTest {
    /** Create's carriage as it is once its mixins (side state, entities accessor) are applied. */
    static final class TestCarriage extends Carriage implements IPTrainSidesHolder, IPCarriageAccessor {
        /**
         * Per-carriage side state that IPCreateTrainSides reads and writes through ip_trainSides.
         */
        final IPCreateTrainSides.State sides = new IPCreateTrainSides.State();

        TestCarriage(CarriageBogey leading, CarriageBogey trailing) {
            // 6 is Carriage's bogey spacing.
            super(leading, trailing, 6);
        }

        @Override
        public IPCreateTrainSides.State ip_trainSides() {
            return sides;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<ResourceKey<Level>, DimensionalCarriageEntity> ip_getEntities() {
            // Reads Create's private map by reflection and returns the map object itself, so
            // changes made by IPCreateTrainSides.prepare show through it.
            try {
                Field field = Carriage.class.getDeclaredField("entities");
                field.setAccessible(true);
                return (Map<ResourceKey<Level>, DimensionalCarriageEntity>) field.get(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A carriage's copy in a level, with the train side its mixin keeps in the entity data. */
    static final class Copy extends CarriageContraptionEntity implements IPCarriageSideHolder {
        /**
         * A 2 by 2 type built without registration, used only to create copies in tests.
         */
        static final EntityType<Copy> TYPE = EntityType.Builder.of(Copy::new, MobCategory.MISC).sized(2, 2).build("test:carriage");
        /**
         * Empty until a side is assigned, which is what the side assertion compares against.
         */
        String side = "";

        Copy(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public String ip_getTrainSide() {
            return side;
        }

        @Override
        public void ip_setTrainSide(String side) {
            this.side = side;
        }

        /**
         * Empty overrides: saving and loading a test copy reads and writes no data.
         */
        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
        }
    }

    /** The train side of the overworld-to-overworld portal: its carriage, the copy on the near side and the portal. */
    record Straddling(ServerLevel level, Portal portal, TestCarriage carriage, Copy copy, TrackNode rear, TrackNode front) {
    }

    /**
     * Nodes lie on the track line x 1, y 64, so a node is placed by its z alone.
     */
    static TrackNode node(ServerLevel level, double z) {
        return new TrackNode(new TrackNodeLocation(1, 64, z).in(level));
    }

    /** A track edge with the same-dimension portal mixin applied. */
    static TrackEdge edge(TrackGraph graph, TrackNode from, TrackNode to) {
        // Mixin instance that carries the edge's nodes, which its handler reads.
        MixinTrackEdge_SameDimensionPortals mixin = new MixinTrackEdge_SameDimensionPortals();
        mixin.node1 = from;
        mixin.node2 = to;
        // isInterDimensional passes Create's own answer through the same-dimension handler, as the
        // mixin would; the reflective call's checked exceptions are rethrown unchecked.
        TrackEdge edge = new TrackEdge(from, to, null) {
            @Override
            public boolean isInterDimensional() {
                try {
                    return (Boolean) handler(mixin, MixinTrackEdge_SameDimensionPortals.class, "ip_sameDimensionPortal", super.isInterDimensional());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Registers the edge in the graph; each pair is added in both directions below.
        graph.putConnection(from, to, edge);
        return edge;
    }

    /**
     * A portal at z 0.5 leading 100 blocks on within the overworld, a track through it (A at z 10, portal faces R at
     * z 1 and F at z 100, B at z 90) and a carriage running towards -z whose front bogey is already beyond.
     */
    static Straddling straddling(MinecraftServer server) {
        ServerLevel level = server.overworld();
        Portal portal = TestGame.portal(level, new Vec3(1, 65.5, 0.5), new Vec3(1, 65.5, 100.5));
        portal.setDestination(Level.OVERWORLD, new Vec3(1, 65.5, 100.5));
        level.setBlockAndUpdate(new BlockPos(1, 64, 1), CreatePortalTracksTest.TRACK.defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.TN));
        TrackGraph graph = new TrackGraph();
        TrackNode a = node(level, 10);
        TrackNode r = node(level, 1);
        TrackNode f = node(level, 100);
        TrackNode b = node(level, 90);
        // Registers R and F as the two faces of one portal link, so the R–F edge counts as
        // crossing.
        IPCreatePortalEdges.add(r.getLocation(), f.getLocation());
        TrackEdge ar = edge(graph, a, r);
        edge(graph, r, a);
        edge(graph, r, f);
        edge(graph, f, r);
        TrackEdge fb = edge(graph, f, b);
        edge(graph, b, f);
        // The front bogey's points are 3 and 1 along F→B (z 97 and 99), beyond the exit; the back
        // bogey's are 7 and 5 along A→R (z 3 and 5), before the portal.
        CarriageBogey front = new CarriageBogey(null, new TravellingPoint(f, b, fb, 3), new TravellingPoint(f, b, fb, 1));
        CarriageBogey back = new CarriageBogey(null, new TravellingPoint(a, r, ar, 7), new TravellingPoint(a, r, ar, 5));
        TestCarriage carriage = new TestCarriage(front, back);
        new Train(UUID.randomUUID(), graph, List.of(carriage), List.of());
        Copy copy = Copy.TYPE.create(level);
        // The near copy stands between the back bogey's points, 4 blocks from the plane at z 0.5.
        copy.setPos(1, 64, 4.5);
        level.addFreshEntity(copy);
        copy.setCarriage(carriage);
        Carriage.DimensionalCarriageEntity record = carriage.getDimensional(level);
        // The near record's anchors are set by hand to match the copy's spot between the back
        // bogey's points.
        record.positionAnchor = new Vec3(1, 64, 4.5);
        record.rotationAnchors = Couple.create(new Vec3(1, 65, 2.5), new Vec3(1, 65, 6.5));
        return new Straddling(level, portal, carriage, copy, r, f);
    }

    @Test
    void carriageStraddlingAPortalGetsOneCopyPerSideAndIsShiftedToCloseTheGap() {
        Straddling s = straddling(TestGame.server());
        Carriage.DimensionalCarriageEntity record = s.carriage().getDimensional(s.level());
        // Moves the carriage's per-level records onto side keys derived from the track nodes.
        IPCreateTrainSides.prepare(s.carriage());

        ResourceKey<Level> rearSide = IPCreateTrainSides.sideKey(s.rear().getLocation());
        ResourceKey<Level> frontSide = IPCreateTrainSides.sideKey(s.front().getLocation());
        // The only record left is the near one, now stored under the rear side's key.
        assertEquals(Map.of(rearSide, record), s.carriage().ip_getEntities(), "the near copy's record moved to its side");
        assertEquals(rearSide.location().toString(), s.copy().side);
        assertEquals(frontSide, IPCreateTrainSides.pointKey(s.carriage(), s.carriage().getLeadingPoint()));
        assertNotSame(record, s.carriage().getDimensional(frontSide), "the far side gets a record, and so a copy, of its own");
        // A side key maps back to the level it stands for, here the overworld for both sides.
        assertEquals(Level.OVERWORLD, IPCreateTrainSides.realDimension(frontSide));

        // 4 blocks before a portal with the default gap of 1: smoothstep of (0.5 + 24 - 4) / 48, towards the portal.
        double x = 20.5 / 48;
        // The portal plane lies across z, so the shift is along z only; with x about 0.427 the
        // smoothstep is about 0.391, giving a shift of about -0.391.
        Vec3 shift = IPCreateCarriageCrossing.shift(s.copy(), record);
        assertEquals(0, shift.x, 1e-9);
        assertEquals(-x * x * (3 - 2 * x), shift.z, 1e-9);
    }

    @Test
    void riderDismountingBeyondThePlaneIsMovedThroughThePortal() throws Exception {
        MinecraftServer server = TestGame.server();
        Straddling s = straddling(server);
        IPCreateTrainSides.prepare(s.carriage());
        Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> records = s.carriage().ip_getEntities();
        ResourceKey<Level> rearSide = IPCreateTrainSides.sideKey(s.rear().getLocation());
        ResourceKey<Level> frontSide = IPCreateTrainSides.sideKey(s.front().getLocation());
        // Each side record gets the pivot Create would find for it, computed from its side key, as
        // the crossing lookup needs.
        records.get(rearSide).pivot = pivot(rearSide);
        s.carriage().getDimensional(frontSide).pivot = pivot(frontSide);

        IPCreateCarriageCrossing.Crossing crossing = IPCreateCarriageCrossing.of(s.copy(), records.get(rearSide));
        // On failure the message explains why no crossing was found.
        assertNotNull(crossing, IPCreateCarriageCrossing.lastFailure());
        assertSame(s.portal(), crossing.portal());
        assertEquals(frontSide, crossing.otherKey());

        ServerPlayer player = new ServerPlayer(server, s.level(), "Alex");
        // z 0.2 is already past the plane at z 0.5 in the carriage's direction of travel towards
        // -z.
        player.setPos(1, 65, 0.2);
        s.level().addFreshEntity(player);
        Vec3 seat = player.position();
        assertTrue(crossing.isBeyond(seat));
        // As the dismount wrap does: the seat carried through the portal, with IP's seamless teleport.
        Vec3 target = crossing.portal().transformPoint(seat);
        assertTrue(IPCreateRiderTeleport.teleport(player, s.copy(), s.level(), target.x, target.y, target.z));
        // The portal offsets z by 100, so the seat at z 0.2 lands at z 100.2.
        assertEquals(0, player.position().distanceTo(new Vec3(1, 65, 100.2)), 1e-9);
    }

    /** The pivot Create looks up for a side record: its face, from the side key. */
    static TrackNodeLocation pivot(ResourceKey<Level> side) throws Exception {
        CallbackInfoReturnable<TrackNodeLocation> cir = new CallbackInfoReturnable<>("findPivot", true);
        handler(new MixinCarriageDimensionalEntity_TrainSides(), MixinCarriageDimensionalEntity_TrainSides.class, "ip_sideFace", side, false, cir);
        return cir.getReturnValue();
    }

    /** Create's controls context as it is once its accessor mixin is applied. */
    static final class Context extends ControlsServerHandler.ControlsContext implements IPControlsContextAccessor {
        /**
         * The controls position is not used by these tests.
         */
        Context(AbstractContraptionEntity entity) {
            super(entity, BlockPos.ZERO);
        }

        @Override
        public AbstractContraptionEntity ip_getEntity() {
            return entity;
        }

        @Override
        public void ip_setEntity(AbstractContraptionEntity entity) {
            this.entity = entity;
        }
    }

    @Test
    void controlsFollowTheDriverToTheCarriageCopyOnTheOtherSide() throws Exception {
        MinecraftServer server = TestGame.server();
        Straddling s = straddling(server);
        // A second copy of the same carriage in the nether, where the driver now is.
        ServerLevel nether = server.getLevel(Level.NETHER);
        Copy there = Copy.TYPE.create(nether);
        nether.addFreshEntity(there);
        there.setCarriage(s.carriage());
        ServerPlayer driver = new ServerPlayer(server, nether, "Alex");
        nether.addFreshEntity(driver);
        s.copy().setControllingPlayer(driver.getUUID());
        Context context = new Context(s.copy());
        // The driver's inputs are still filed under the overworld, with the context pointing at
        // the overworld copy.
        ControlsServerHandler.receivedInputs.get(s.level()).put(driver.getUUID(), context);

        // The overworld tick handler is called with no instance, as if injected into Create's
        // tick.
        handler(null, MixinControlsServerHandler_FollowCarriage.class, "ip_followCarriage", s.level(), new CallbackInfo("tick", false));

        // The context is moved rather than copied: gone from the overworld map, filed under the
        // nether with the same object.
        assertTrue(ControlsServerHandler.receivedInputs.get(s.level()).isEmpty());
        assertSame(context, ControlsServerHandler.receivedInputs.get(nether).get(driver.getUUID()), "the inputs go to the driver's level");
        assertSame(there, context.entity);
        // Control also passes to the nether copy, and the overworld copy is left with no
        // controlling player.
        assertEquals(Optional.of(driver.getUUID()), there.getControllingPlayer());
        assertEquals(Optional.empty(), s.copy().getControllingPlayer());
    }

    @Test
    void flywheelVertexSourceGetsThePortalClipPlane() throws Exception {
        // A minimal vertex program with the two anchors the handler looks for: the uniform
        // declarations before _flw_main, and the gl_Position line.
        String position = "gl_Position = flw_viewProjection * flw_vertexPos;";
        String source = "uniform mat4 _flw_modelMatrixUniform;\n"
            + "void _flw_main(in FlwInstance instance) {\n    flw_vertexPos = _flw_modelMatrix * flw_vertexPos;\n    " + position + "\n}\n"
            + "void main() {\n    _flw_modelMatrix = _flw_modelMatrixUniform;\n    _flw_main(_flw_unpackInstance());\n}\n";
        String patched = handler(new MixinFlywheelCompilation_PortalClipSource(), MixinFlywheelCompilation_PortalClipSource.class,
            "ip_addPortalClipping", source).toString();

        // The uniform must come before _flw_main, and the clip distance must follow directly after
        // gl_Position: the signed distance of the camera-relative vertex from the plane whose
        // normal is xyz and offset is w.
        int uniform = patched.indexOf("uniform vec4 iportal_ClippingEquation;");
        int clip = patched.indexOf(position + "\n    gl_ClipDistance[0] = dot(flw_vertexPos.xyz - flw_cameraPos, iportal_ClippingEquation.xyz) + iportal_ClippingEquation.w;");
        assertTrue(uniform >= 0 && uniform < patched.indexOf("void _flw_main("), patched);
        assertTrue(clip > uniform, patched);
        // A source without the vertex program's anchors (a fragment program) is handed on untouched.
        String fragment = "void main() {\n    gl_FragColor = vec4(1.0);\n}\n";
        // assertSame: the very same string is returned, not an equal copy.
        assertSame(fragment, handler(new MixinFlywheelCompilation_PortalClipSource(), MixinFlywheelCompilation_PortalClipSource.class,
            "ip_addPortalClipping", fragment));
    }
}
