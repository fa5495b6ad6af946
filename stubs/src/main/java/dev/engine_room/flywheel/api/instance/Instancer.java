// Stand-in for Flywheel's Instancer (the instances of one type and model): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I> {
    I createInstance();
}
