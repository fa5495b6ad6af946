// Stand-in for Create's SmartBlockEntity: the mod is not served by any registry here; only the members this mod calls.
// A block entity made of behaviours, added once by the subclass.
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private Map<BehaviourType<?>, BlockEntityBehaviour> behaviours;

    public SmartBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Adds the behaviours of this kind of block entity; none by default. */
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        // Built on first lookup here; Create fills them in the constructor.
        if (behaviours == null) {
            behaviours = new HashMap<>();
            List<BlockEntityBehaviour> list = new ArrayList<>();
            addBehaviours(list);
            list.forEach(b -> behaviours.put(b.getType(), b));
        }
        return (T) behaviours.get(type);
    }

    /** Marks the block entity changed and sends it to the clients (no clients here). */
    public void notifyUpdate() {
        setChanged();
    }
}
