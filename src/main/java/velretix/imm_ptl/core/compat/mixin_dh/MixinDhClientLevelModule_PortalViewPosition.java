/*
 * Redirects two lookups inside DH's per-level clientTick, the camera position and the player block
 * position, so each DH client level can be centered on where a portal view looks into its
 * dimension. Both redirects share ip_portalViewPosition, which resolves the level's Minecraft
 * dimension and asks IPDhPortalView for a view position there; a null result at any step falls
 * back to DH's original call.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos;
import com.seibel.distanthorizons.core.util.math.DhVec3d;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IMinecraftClientWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IMinecraftRenderWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * For DH levels of dimensions other than the player's own, clientTick uses the portal view
 * position in that dimension instead of the camera and player position.
 */
@Mixin(value = ClientLevelModule.class, remap = false)
public class MixinDhClientLevelModule_PortalViewPosition {
    /**
     * Shadowed from ClientLevelModule; it identifies which DH level this tick belongs to and so
     * which dimension's view position applies.
     */
    @Shadow
    @Final
    private IDhClientLevel clientLevel;

    @Redirect(
        method = "clientTick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/minecraft/" +
                "IMinecraftRenderWrapper;getCameraExactPosition()" +
                "Lcom/seibel/distanthorizons/core/util/math/DhVec3d;"
        ),
        require = 0
    )
    private DhVec3d ip_cameraPositionForThisLevel(IMinecraftRenderWrapper render) {
        // Looked up once per redirected call, so the camera position and the block position come
        // from separate lookups within the same tick.
        Vec3 view = ip_portalViewPosition();
        return view == null ? render.getCameraExactPosition()
            : new DhVec3d(view.x, view.y, view.z);
    }

    @Redirect(
        method = "clientTick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/minecraft/" +
                "IMinecraftClientWrapper;getPlayerBlockPos()" +
                "Lcom/seibel/distanthorizons/core/pos/blockPos/DhBlockPos;"
        ),
        require = 0
    )
    private DhBlockPos ip_playerPositionForThisLevel(IMinecraftClientWrapper client) {
        Vec3 view = ip_portalViewPosition();
        // Math.floor before the int cast rounds negative coordinates toward negative infinity: x =
        // -0.5 becomes block -1, while a bare cast would give 0.
        return view == null ? client.getPlayerBlockPos()
            : new DhBlockPos(
                (int) Math.floor(view.x), (int) Math.floor(view.y), (int) Math.floor(view.z)
            );
    }

    @Nullable
    @Unique
    private Vec3 ip_portalViewPosition() {
        if (!IPDhPortalView.ENABLED) {
            return null;
        }
        // Any exception while walking the wrappers is swallowed and turned into null, so a failure
        // here falls back to the real camera and player position instead of breaking the tick.
        try {
            IClientLevelWrapper wrapper = clientLevel.getClientLevelWrapper();
            // Only the NeoForge client wrapper exposes the Minecraft ClientLevel needed for the
            // dimension key; any other wrapper type falls back.
            if (!(wrapper instanceof ClientLevelWrapper_neoforge mcWrapper)) {
                return null;
            }
            ClientLevel level = mcWrapper.getWrappedMcObject();
            if (level == null) {
                return null;
            }
            ResourceKey<Level> dim = level.dimension();
            // The player's own dimension keeps the real camera and player position
            if (dim.equals(RenderStates.originalPlayerDimension)) {
                return null;
            }
            // A null from this lookup also selects the original position in both redirects.
            return IPDhPortalView.viewPositionIn(dim);
        }
        catch (Throwable ignored) {
            return null;
        }
    }
}
