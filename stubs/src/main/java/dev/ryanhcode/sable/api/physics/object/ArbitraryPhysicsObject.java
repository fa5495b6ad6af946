// Stand-in for Sable's ArbitraryPhysicsObject: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics.object;

public interface ArbitraryPhysicsObject {
    void wakeUp();
}
