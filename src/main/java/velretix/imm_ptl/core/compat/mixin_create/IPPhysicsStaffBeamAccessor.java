/*
 * Mixin accessor on Simulated's nested PhysicsBeam class, named by its string binary name. It gets
 * and sets three beam endpoints: the current end, the previous end and the server end, with a
 * getter and a setter for each.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read and write access to the physics staff beam's endpoints.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler$PhysicsBeam", remap = false)
public interface IPPhysicsStaffBeamAccessor {

    @Accessor(value = "end", remap = false)
    Vec3 ip_getEnd();

    @Accessor(value = "end", remap = false)
    void ip_setEnd(Vec3 value);

    @Accessor(value = "previousEnd", remap = false)
    Vec3 ip_getPreviousEnd();

    @Accessor(value = "previousEnd", remap = false)
    void ip_setPreviousEnd(Vec3 value);

    @Accessor(value = "serverEnd", remap = false)
    Vec3 ip_getServerEnd();

    @Accessor(value = "serverEnd", remap = false)
    void ip_setServerEnd(Vec3 value);
}
