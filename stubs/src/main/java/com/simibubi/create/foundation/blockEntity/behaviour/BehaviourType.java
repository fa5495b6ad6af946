// Stand-in for Create's BehaviourType: the mod is not served by any registry here; the key of a block entity's
// behaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

public final class BehaviourType<T extends BlockEntityBehaviour> {
}
