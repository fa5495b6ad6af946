// Stand-in for Sable's PhysicsConstraintHandle: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
    boolean isValid();
}
