// Stand-in for Create's ICapabilityProvider: the mod is not served by any registry here; only the members this mod
// calls. Hands out a capability object.
package com.simibubi.create.foundation;

import java.util.function.Supplier;

@FunctionalInterface
public interface ICapabilityProvider<T> {
    T getCapability();

    static <T> ICapabilityProvider<T> of(T capability) {
        return () -> capability;
    }

    static <T> ICapabilityProvider<T> of(Supplier<T> capability) {
        return capability::get;
    }
}
