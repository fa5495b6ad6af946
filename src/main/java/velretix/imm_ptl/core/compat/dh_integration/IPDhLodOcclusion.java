package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * Hides portals that sit behind Distant Horizons' LOD terrain.
 * <p>
 * {@link IPDhLodOcclusionCapture} copies DH's depth texture for the current portal layer. Portal
 * shaders then read that copy (the {@code IPDhDepth} sampler) together with the inverse of DH's
 * projection and the depth parameters, so portals behind LODs are hidden.
 * <p>
 * Each copy is kept per portal layer and is only used in the frame it was made in.
 */
public final class IPDhLodOcclusion {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Gate for the depth capture and its use in portal shaders.
     */
    public static volatile boolean ENABLED = true;

    /**
     * The sampler name portal shaders read the captured depth from.
     */
    public static final String SAMPLER = "IPDhDepth";

    /**
     * The inverse of DH's projection matrix, to turn normalized device coordinates back into a
     * view space position.
     */
    public static final String INVERSE_PROJECTION_UNIFORM = "IPDhInverseProjection";

    /**
     * x: depth buffer value to NDC.z scale; y: depth buffer value to NDC.z offset; z: depth of pixel
     * where no LOD was rendered. These depend on DH's depth range and direction.
     */
    public static final String DEPTH_PARAMS_UNIFORM = "IPDhDepthParams";

    /**
     * Portal layers supported. Each layer has its own depth copy and inverse projection.
     */
    private static final int MAX_LAYERS = 16;

    /**
     * A copy of DH's depth buffer and the matrix it rendered with, stored separately for each
     * portal layer.
     */
    private static final class Slot {
        /**
         * A depth texture id of zero means no texture has been allocated for this slot yet.
         */
        int texture = 0; // GL texture holding the copy, or 0
        int width = -1;
        int height = -1;
        int internalFormat = -1;
        /**
         * Reset by allocate, so the framebuffer and error checks run again after each resize or
         * format change.
         */
        boolean checked = false; // the first copy's framebuffers and error state verified once

        boolean valid = false;
        /**
         * Compared with RenderStates.frameIndex in applyTo; a copy from any other frame is
         * ignored.
         */
        int frame = -1; // the frame the copy was made in (RenderStates.frameIndex)

        final Matrix4f inverseProjection = new Matrix4f(); // inverse of DH's projection
        float depthScale;
        float depthOffset;
        float emptyDepth;
    }

    /**
     * Indexed by portal layer; a slot is created lazily on the first capture at that layer.
     */
    private static final Slot[] SLOTS = new Slot[MAX_LAYERS];

    // Framebuffers for the depth blit, created on the first capture.
    private static int readFramebuffer = 0;
    private static int drawFramebuffer = 0;

    /**
     * Once set, capture and applyTo do nothing for the rest of the run.
     */
    private static boolean failed = false;

    private IPDhLodOcclusion() {
    }

    /**
     * Invalidates the capture of a portal layer when that layer is entered, so a stale copy is
     * not applied.
     */
    public static void onPortalLayerPushed(int layer) {
        // Layers outside 0..15 or never captured have no slot to invalidate.
        if (layer >= 0 && layer < MAX_LAYERS && SLOTS[layer] != null) {
            SLOTS[layer].valid = false;
        }
    }

    /**
     * Copies DH's depth buffer into the capture slot for the current portal layer, to be applied
     * (see {@link #applyTo}) at the same portal layer.
     *
     * @param depthTexture       The GL id of DH's depth texture
     * @param dhProjectionMatrix The projection matrix DH renders with
     * @param depthScale         The DH depth buffer value to NDC z scale in {@code z*scale + offset}
     * @param depthOffset        The DH depth buffer value to NDC z offset
     * @param emptyDepth         The depth of pixel where no LOD was rendered
     */
    public static void capture(
        int depthTexture,
        Matrix4f dhProjectionMatrix,
        float depthScale,
        float depthOffset,
        float emptyDepth
    ) {
        if (!ENABLED || failed || depthTexture <= 0) {
            return;
        }

        RenderSystem.assertOnRenderThread();

        int layer = PortalRendering.getPortalLayer();
        // Layers 16 and deeper get no copy, and applyTo also returns false for them.
        if (layer >= MAX_LAYERS) {
            return;
        }
        Slot slot = SLOTS[layer];
        if (slot == null) {
            slot = SLOTS[layer] = new Slot();
        }
        // Invalidated before any early return below, so a failed or skipped capture never leaves
        // an older copy usable.
        slot.valid = false;

        // No capture while a shader pack is active.
        if (IrisInterface.invoker.isShaders()) {
            return;
        }

        // The texture, framebuffer and scissor state is saved here and restored in the finally
        // block, so the renderer's GL state is unchanged.
        int previousTexture2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissorWasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        try {
            // Query size and format of DH's depth texture.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            int internalFormat =
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            if (width <= 0 || height <= 0) {
                return; // texture has no image
            }

            // Reallocated only when there is no texture or DH's size or format changed; otherwise
            // the texture is reused.
            if (
                slot.texture == 0
                    || slot.width != width
                    || slot.height != height
                    || slot.internalFormat != internalFormat
            ) {
                allocate(slot, width, height, internalFormat);
            }

            if (readFramebuffer == 0) {
                readFramebuffer = GL30.glGenFramebuffers();
                drawFramebuffer = GL30.glGenFramebuffers();
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glFramebufferTexture2D(
                GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0
            );
            // Depth-only framebuffers: no color buffer is read or drawn.
            GL11.glReadBuffer(GL11.GL_NONE);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glFramebufferTexture2D(
                GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, slot.texture, 0
            );
            GL11.glDrawBuffer(GL11.GL_NONE);

            // Only the first copy into a freshly allocated texture is verified; later frames skip
            // the glGetError round trips.
            if (!slot.checked) {
                // Drains older errors so the glGetError after the blit reports only the blit's own
                // error.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    // clear pending errors
                }

                int readStatus = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER);
                int drawStatus = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
                if (
                    readStatus != GL30.GL_FRAMEBUFFER_COMPLETE
                        || drawStatus != GL30.GL_FRAMEBUFFER_COMPLETE
                ) {
                    fail("framebuffers incomplete (read 0x%x, draw 0x%x, depth format 0x%x)".formatted(
                        readStatus, drawStatus, internalFormat
                    ));
                    return;
                }
            }

            // The scissor test would limit the blit to the scissor box, so it is turned off for
            // the copy.
            if (scissorWasEnabled) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            // A depth blit requires nearest filtering and matching formats, which allocate ensures
            // by reusing DH's internal format.
            GL30.glBlitFramebuffer(
                0, 0, width, height,
                0, 0, width, height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST
            );

            if (!slot.checked) {
                int error = GL11.glGetError();
                if (error != GL11.GL_NO_ERROR) {
                    fail("depth copy raised GL error 0x%x (depth format 0x%x, %dx%d)".formatted(
                        error, internalFormat, width, height
                    ));
                    return;
                }
                slot.checked = true;
                LOGGER.info(
                    "[IPDhLodOcclusion] copying DH's depth ({}x{}, format 0x{}) for portal layer {}; " +
                        "portals behind LODs are hidden",
                    width, height, Integer.toHexString(internalFormat), layer
                );
            }

            // Copies DH's matrix before inverting, so the caller's matrix is not modified.
            slot.inverseProjection.set(dhProjectionMatrix).invert();
            slot.depthScale = depthScale;
            slot.depthOffset = depthOffset;
            slot.emptyDepth = emptyDepth;
            slot.frame = RenderStates.frameIndex;
            // Set last, so the slot is valid only when every step above succeeded.
            slot.valid = true;
        } finally {
            if (scissorWasEnabled) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture2D);
        }
    }

    private static void allocate(Slot slot, int width, int height, int internalFormat) {
        if (slot.texture == 0) {
            slot.texture = GL11.glGenTextures();
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, slot.texture);

        // The pixel format and type passed to glTexImage2D must be compatible with the internal
        // format; the two packed depth-stencil formats need their own pairs.
        boolean withStencil =
            internalFormat == GL30.GL_DEPTH32F_STENCIL8 || internalFormat == GL30.GL_DEPTH24_STENCIL8;
        int format = withStencil ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT;
        int type = internalFormat == GL30.GL_DEPTH32F_STENCIL8
            ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
            : internalFormat == GL30.GL_DEPTH24_STENCIL8
            ? GL30.GL_UNSIGNED_INT_24_8
            : GL11.GL_FLOAT;
        // Allocates storage only; the null buffer uploads no data, since the blit fills it.
        GL11.glTexImage2D(
            GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0,
            format, type, (ByteBuffer) null
        );

        // Sampled as plain depth values: no filtering, no depth comparison.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // With comparison off, the shader samples raw depth values instead of shadow comparison
        // results.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

        slot.width = width;
        slot.height = height;
        slot.internalFormat = internalFormat;
        // A new texture needs its first copy verified again.
        slot.checked = false;
    }

    private static void fail(String reason) {
        failed = true;
        // Every layer's copy is dropped, not only the current one.
        for (Slot slot : SLOTS) {
            if (slot != null) {
                slot.valid = false;
            }
        }
        LOGGER.warn("[IPDhLodOcclusion] {}; portals are no longer hidden behind DH's LODs", reason);
    }

    /**
     * Turns the occlusion off for good after the capture threw.
     *
     * @param cause what was thrown
     */
    public static void disable(Throwable cause) {
        // Warns only for the first failure.
        if (!failed) {
            fail("capture failed: " + cause);
        }
    }

    /**
     * Binds the capture of the current portal layer to the shader.
     *
     * @return whether the occlusion sampler and uniforms were set
     */
    public static boolean applyTo(ShaderInstance shader) {
        if (!ENABLED || failed) {
            return false;
        }

        int layer = PortalRendering.getPortalLayer();
        if (layer >= MAX_LAYERS) {
            return false;
        }
        Slot slot = SLOTS[layer];
        // Shader packs disable the capture too, so any leftover copy is not applied while one is
        // active.
        if (
            slot == null
                || !slot.valid
                // a capture from an earlier frame is stale
                || slot.frame != RenderStates.frameIndex
                || IrisInterface.invoker.isShaders()
        ) {
            return false;
        }

        // The capture must match the main framebuffer's size.
        RenderTarget mainFramebuffer = Minecraft.getInstance().getMainRenderTarget();
        // A size mismatch, for example after a window resize before DH re-renders, would sample
        // the wrong pixels, so the copy is skipped.
        if (mainFramebuffer.width != slot.width || mainFramebuffer.height != slot.height) {
            return false;
        }

        Uniform inverseProjection = shader.getUniform(INVERSE_PROJECTION_UNIFORM);
        Uniform depthParams = shader.getUniform(DEPTH_PARAMS_UNIFORM);

        // The shader doesn't have the occlusion uniforms.
        if (inverseProjection == null || depthParams == null) {
            return false;
        }

        // The sampler is bound before checking the shader samples it; only the two uniforms are
        // checked above.
        shader.setSampler(SAMPLER, slot.texture);
        inverseProjection.set(slot.inverseProjection);
        depthParams.set(slot.depthScale, slot.depthOffset, slot.emptyDepth);
        return true;
    }
}
