// Stand-in for Flywheel's InstancerProvider: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

public interface InstancerProvider {
    <I> Instancer<I> instancer(InstanceType<I> type, Model model);
}
