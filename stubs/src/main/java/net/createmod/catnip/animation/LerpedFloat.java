// Stand-in for Catnip's LerpedFloat (a value eased between ticks): the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package net.createmod.catnip.animation;

public class LerpedFloat {
    protected float previousValue;
    protected float value;

    public float getValue() {
        return getValue(1);
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public LerpedFloat startWithValue(double value) {
        this.previousValue = this.value = (float) value;
        return this;
    }
}
