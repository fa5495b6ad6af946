package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Swaps Minecraft's (final) level renderer while a portal-side world's ship render data is rebuilt. */
@Mixin(Minecraft.class)
public interface IPMinecraftLevelRendererAccessor {
    @Mutable
    @Accessor("levelRenderer")
    void ip_setLevelRenderer(LevelRenderer levelRenderer);
}
