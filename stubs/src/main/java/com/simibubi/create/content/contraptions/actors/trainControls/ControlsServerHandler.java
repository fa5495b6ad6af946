// Stand-in for Create's ControlsServerHandler (the inputs each player sends to the contraption they drive): the mod is
// not served by any registry here; only the members this mod calls or names as mixin targets.
package com.simibubi.create.content.contraptions.actors.trainControls;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;

public class ControlsServerHandler {
    /** Per level, each driving player's context. */
    public static WorldAttached<Map<UUID, ControlsContext>> receivedInputs = new WorldAttached<>(level -> new HashMap<>());

    /** What a player drives, from which controls, with which buttons held. */
    public static class ControlsContext {
        public Collection<Integer> activatedButtons = new HashSet<>();
        public AbstractContraptionEntity entity;
        public BlockPos controlsLocalPos;
        public int timeout;

        public ControlsContext(AbstractContraptionEntity entity, BlockPos controlsLocalPos) {
            this.entity = entity;
            this.controlsLocalPos = controlsLocalPos;
        }
    }
}
