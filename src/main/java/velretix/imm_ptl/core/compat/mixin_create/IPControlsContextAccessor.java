package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and moves the contraption entity of a player's controls context in Create's
 * {@code ControlsServerHandler.receivedInputs}; the context class is not public, so it is named by string.
 */
@Mixin(targets = "com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler$ControlsContext", remap = false)
public interface IPControlsContextAccessor {
    /**
     * Both accessors name Create's field "entity". If that field is not found, the mixin fails to
     * apply.
     */
    @Accessor("entity")
    AbstractContraptionEntity ip_getEntity();

    @Accessor("entity")
    void ip_setEntity(AbstractContraptionEntity entity);
}
