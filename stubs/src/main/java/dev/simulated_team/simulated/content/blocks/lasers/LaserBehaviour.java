// Stand-in for Create Simulated's LaserBehaviour (casts a laser's ray each tick): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.lasers;

public class LaserBehaviour {
    public final AbstractLaserBlockEntity blockEntity;
    private final float range;

    public LaserBehaviour(AbstractLaserBlockEntity blockEntity, float range) {
        this.blockEntity = blockEntity;
        this.range = range;
    }

    public float getRange() {
        return range;
    }

    /** A laser casts once its block is in a level. */
    public boolean shouldCast() {
        return blockEntity.getLevel() != null;
    }
}
