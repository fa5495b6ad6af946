// Stand-in for Flywheel's InstanceType: the mod is not served by any registry here; only the members this mod calls or implements. Makes the instances of one kind.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface InstanceType<I> {
    I create();
}
