// Stand-in for Flywheel's ColoredLitInstance (an instance with a light value): the mod is not served by any registry here; only the members this mod calls or implements. It holds what is set; nothing is drawn.
package dev.engine_room.flywheel.lib.instance;

public abstract class ColoredLitInstance {
    public int light;
    private boolean changed;
    private boolean deleted;

    public ColoredLitInstance light(int light) {
        this.light = light;
        return this;
    }

    public void setChanged() {
        changed = true;
    }

    public void delete() {
        deleted = true;
    }
}
