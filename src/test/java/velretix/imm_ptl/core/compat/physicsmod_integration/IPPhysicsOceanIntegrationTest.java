/*
 * Tests that the Physics Mod ocean integration binds only when a physicsmod container is in the
 * mod list. Once bound, a cutout-stage render event must feed the client's loaded chunk column
 * into the ocean processor. The level renderer is swapped through reflection for a subclass that
 * exposes a MainRenderer, and the level gets one chunk at (0,0) from a real chunk packet. The
 * processor's private fields are then read to check the loaded sections and the processing queue.
 * The mod list, client level and renderer are restored in finally.
 */
package velretix.imm_ptl.core.compat.physicsmod_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Stream;

import net.diebuddies.minecraft.LevelRendererAccessor;
import net.diebuddies.physics.PhysicsMod;
import net.diebuddies.physics.ocean.Index;
import net.diebuddies.physics.ocean.OceanProcessor;
import net.diebuddies.render.MainRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class IPPhysicsOceanIntegrationTest {
    /** The level renderer as Physics Mod's mixin leaves it. */
    static class PhysicsLevelRenderer extends LevelRenderer implements LevelRendererAccessor {
        /**
         * Each renderer instance has a single MainRenderer, which the accessor hands out as
         * Physics Mod's mixin would.
         */
        final MainRenderer mainRenderer = new MainRenderer();

        PhysicsLevelRenderer(Minecraft minecraft) {
            super(minecraft);
        }

        @Override
        public MainRenderer getMainRenderer() {
            return mainRenderer;
        }
    }

    /**
     * Reads a private field declared directly on the owner's runtime class; getDeclaredField does
     * not find inherited fields.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void bindsOnlyWithPhysicsModAndFeedsChunkColumns() throws Exception {
        ModContainer mod = TestGame.startMod();
        List<ModContainer> loaded = ModList.get().getSortedMods();
        Minecraft mc = Minecraft.getInstance();
        Field levelRenderer = Minecraft.class.getDeclaredField("levelRenderer");
        levelRenderer.setAccessible(true);
        LevelRenderer plainRenderer = mc.levelRenderer;
        // The renderer is replaced before the ClientLevel is built, so the level is created with
        // the renderer that exposes a MainRenderer.
        levelRenderer.set(mc, new PhysicsLevelRenderer(mc));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 8, mc.levelRenderer);
        ClientboundLevelChunkPacketData data = new ClientboundLevelChunkWithLightPacket(new LevelChunk(level, new ChunkPos(0, 0))).getChunkData();
        // The chunk is turned into a chunk packet and loaded back through replaceWithPacketData,
        // as a chunk received on a client is, so it sits in the client chunk source at (0,0).
        level.getChunkSource().replaceWithPacketData(0, 0, data.getReadBuffer(), data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(0, 0));
        mc.setLevel(level);
        mc.player = new LocalPlayer(level, "player");
        OceanProcessor processor = (OceanProcessor) field(PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld(), "processor");
        // The same event object is posted before and after binding, so only the mod list and the
        // init call differ between the two posts.
        RenderLevelStageEvent cutout = new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, new Matrix4f(), new Matrix4f(), new Camera());
        try {
            NeoForge.EVENT_BUS.post(cutout);
            assertTrue(processor.loadedChunks.isEmpty(), "the client entry left it unbound without Physics Mod");

            Field initialized = IPPhysicsOceanIntegration.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            // initialized is cleared so that the init call below is not treated as a repeat of the
            // startup call.
            initialized.setBoolean(null, false);
            ModList.of(Stream.concat(loaded.stream(), Stream.of(new ModContainer("physicsmod", IEventBus.create()))).toList());
            IPPhysicsOceanIntegration.init();
            NeoForge.EVENT_BUS.post(cutout);

            // the loaded column and a synthetic empty column on each of its 8 sides, 24 sections each
            assertEquals(9 * 24, processor.loadedChunks.size());
            // Section y -4 is the lowest of the 24, which run from -4 to 19; the test expects it
            // to exist in a diagonal neighbour column.
            assertNotNull(processor.getChunk(1, -4, -1));
            // The top section (y 19) of the centre column counts all 8 neighbours as loaded.
            assertEquals(8, processor.getChunk(0, 19, 0).getLoadedNeighbourCount());
            LongSet queued = (LongSet) field(processor, "processChunkColumns");
            // Only the real column, which has neighbours on every side, is queued for processing.
            assertTrue(queued.contains(Index.oceanLayerChunk(0, 0)));
            assertFalse(queued.contains(Index.oceanLayerChunk(1, 0)), "a column without all 8 neighbours waits");
        } finally {
            ModList.of(loaded);
            mc.clearClientLevel(null);
            levelRenderer.set(mc, plainRenderer);
        }
    }
}
