// Stand-in for Sable's SableEventPublishPlatform (posts Sable's physics events to listeners): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

public class SableEventPublishPlatform {
    public static final SableEventPublishPlatform INSTANCE = new SableEventPublishPlatform();

    /** No other mod listens to Sable's physics events here. */
    public void prePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
    }

    public void postPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
    }
}
