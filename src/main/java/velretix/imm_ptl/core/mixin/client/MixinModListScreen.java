/*
 * Filters the mod list that the NeoForge mod list screen reads while it is being built, dropping
 * every entry whose id is in a fixed alias set, so those ids get no rows of their own.
 */
package velretix.imm_ptl.core.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ModListScreen.class, remap = false)
public class MixinModListScreen {
    private static final Set<String> IP_ALIAS_IDS = Set.of(
        "immersive_portals_core",
        "immersive_portals",
        "imm_ptl",
        "q_misc_util"
    );
    
    @ModifyExpressionValue(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/neoforged/fml/ModList;getSortedMods()Ljava/util/List;"))
    private List<ModContainer> ip_hideAliasIds(List<ModContainer> mods) {
        // The stream filter keeps the sorted order of the remaining mods, and toList returns an
        // unmodifiable list that the constructor uses in place of getSortedMods()'s result.
        return mods.stream().filter(modContainer -> {
            return !IP_ALIAS_IDS.contains(modContainer.getModId());
        }).toList();
    }
}
