// Stand-in for Flywheel's Visual: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    void update(float partialTick);

    void delete();
}
