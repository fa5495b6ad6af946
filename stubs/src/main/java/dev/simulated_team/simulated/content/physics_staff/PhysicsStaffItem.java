// Stand-in for Create Simulated's PhysicsStaffItem: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffItem {
    /** How far the staff reaches, in blocks. */
    public static final double RANGE = 64.0;
}
