// Stand-in for Minecraft's client: the game is the host and is not rebuilt here; it holds the
// options, the current level, player and screen, the level renderer, game renderer, particle engine and the
// toasts; nothing is drawn.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine(null);
    private final ToastComponent toasts = new ToastComponent();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
        new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }
    /**
     * The GUI size is fixed here, while the game reads the window's scaled size; 854×480 at scale
     * 2 gives 427×240.
     */
    private final int guiWidth = 427;
    private final int guiHeight = 240;

    /** No integrated server runs in this client: it joins servers the host plays. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        // A null screen stays null here; the game opens the title screen instead when no level is
        // loaded.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    /** The window's framebuffer, at the game's default window size. */
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget(854, 480, true, ON_OSX);

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    /** Sets the level the client plays in (the game calls it on joining a level): renderer and particles follow. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
        particleEngine.setLevel(level);
    }

    /** Drops the client's level and player (the game calls it on leaving a world). */
    public void clearClientLevel(@Nullable Screen nextScreen) {
        this.level = null;
        this.player = null;
        levelRenderer.setLevel(null);
        particleEngine.setLevel(null);
        setScreen(nextScreen);
    }

    /** Shuts the client down (the game calls it once, when it exits). */
    public void close() {
        if (level != null) {
            clearClientLevel(null);
        }
    }

    private final Thread gameThread = Thread.currentThread();
    private final net.minecraft.client.DeltaTracker.Timer timer = new net.minecraft.client.DeltaTracker.Timer();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private boolean pause;

    /** Whether this thread is the game's (the one that made the client). */
    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isPaused() {
        return pause;
    }

    public net.minecraft.client.DeltaTracker.Timer getTimer() {
        return timer;
    }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    /** The connection to the server in play, or null when there is none. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() {
        return net.neoforged.neoforge.network.registration.NetworkRegistry.localClient()
            instanceof net.minecraft.client.multiplayer.ClientPacketListener connection ? connection : null;
    }
}
