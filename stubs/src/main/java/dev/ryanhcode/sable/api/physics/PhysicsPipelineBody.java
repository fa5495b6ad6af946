// Stand-in for Sable's PhysicsPipelineBody: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
}
