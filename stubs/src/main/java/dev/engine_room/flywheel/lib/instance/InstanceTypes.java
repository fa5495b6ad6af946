// Stand-in for Flywheel's InstanceTypes: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    public static final InstanceType<TransformedInstance> TRANSFORMED = TransformedInstance::new;

    private InstanceTypes() {
    }
}
